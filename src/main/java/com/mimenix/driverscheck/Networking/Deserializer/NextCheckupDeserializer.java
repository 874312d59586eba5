/*
 * Gson deserializer that wraps the nextCheckup value of a JSON object in a NextCheckupResponse.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.NextCheckupResponse;

import java.lang.reflect.Type;

public class NextCheckupDeserializer implements JsonDeserializer<NextCheckupResponse> {
    @Override
    public NextCheckupResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // The value is kept as the raw string with no date parsing here, and a missing key throws
        // instead of producing an empty response.
        return new NextCheckupResponse(jsonObj.get("nextCheckup").getAsString());
    }
}
