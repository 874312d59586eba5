/*
 * Gson deserializer that fills a new Licence from a JSON object's tag number, tag content and
 * licence number.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.Licence;

import java.lang.reflect.Type;

public class LicenceDeserializer implements JsonDeserializer<Licence> {

    @Override
    public Licence deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        Licence licence = new Licence();
        // tagNo is read with getAsInt and must be numeric, while the other two are taken as
        // strings; all three keys are required or the chained getter throws.
        licence.setTagNo(jsonObj.get("tagNo").getAsInt());
        licence.setTagContent(jsonObj.get("tagContent").getAsString());
        licence.setLicenseNo(jsonObj.get("licenseNo").getAsString());
        return licence;
    }
}
