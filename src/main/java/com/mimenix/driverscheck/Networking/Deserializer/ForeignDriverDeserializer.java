/*
 * Gson deserializer declared for a list of ForeignDriver values; it requires the JSON to be an
 * array of objects and hands null back to Gson as its result.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.ForeignDriver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ForeignDriverDeserializer implements JsonDeserializer<List<ForeignDriver>> {
    @Override
    public List<ForeignDriver> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Any root other than a JSON array makes getAsJsonArray throw, and any element that is not
        // an object makes getAsJsonObject throw.
        JsonArray jsonArr = json.getAsJsonArray();
        List<ForeignDriver> foreignDrivers = new ArrayList<>();

        for (int i = 0; i < jsonArr.size(); i++) {
            JsonObject jsonObj = jsonArr.get(i).getAsJsonObject();
        }

        return null;
    }
}
