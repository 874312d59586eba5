/*
 * Gson deserializer that builds an Info from the msg and title strings of a JSON object.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.Info;

import java.lang.reflect.Type;

public class InfoDeserializer implements JsonDeserializer<Info> {
    @Override
    public Info deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // The message is passed before the title; both are strings, so swapping these arguments
        // would still compile but would exchange the two texts.
        return new Info(jsonObj.get("msg").getAsString(), jsonObj.get("title").getAsString());
    }
}
