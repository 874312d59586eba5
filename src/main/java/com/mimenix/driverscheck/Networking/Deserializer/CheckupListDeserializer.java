/*
 * Gson deserializer that turns a JSON array of checkup records into a list of Checkup objects,
 * with each element's three string fields copied through setters.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.Checkup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CheckupListDeserializer implements JsonDeserializer<List<Checkup>> {
    @Override
    public List<Checkup> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The root must be a JSON array, otherwise getAsJsonArray throws; an empty array yields an
        // empty list, never null.
        JsonArray jsonArr = json.getAsJsonArray();
        List<Checkup> list = new ArrayList<>();

        // Elements are added in array order, so for a three-element array, list index 0 holds the
        // first record.
        for (int i = 0; i < jsonArr.size(); i++) {
            JsonObject jsonObj = jsonArr.get(i).getAsJsonObject();
            Checkup checkup = new Checkup();
            // Every element must carry checkerId, checkerName and crdate, or the chained
            // getAsString throws on the null that get returns.
            checkup.setCheckerId(jsonObj.get("checkerId").getAsString());
            checkup.setCheckerName(jsonObj.get("checkerName").getAsString());
            checkup.setCrdate(jsonObj.get("crdate").getAsString());
            list.add(checkup);
        }
        return list;
    }
}
