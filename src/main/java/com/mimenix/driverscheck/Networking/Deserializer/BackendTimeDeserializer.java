/*
 * Gson deserializer that builds a BackendTime by creating an empty instance and copying five
 * fields from a JSON object into it through setters, with every value kept as a string.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.BackendTime;

import java.lang.reflect.Type;

public class BackendTimeDeserializer implements JsonDeserializer<BackendTime> {
    @Override
    public BackendTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-object root makes getAsJsonObject throw, so Gson gets an exception rather than a
        // partly filled BackendTime.
        JsonObject jsonObj = json.getAsJsonObject();

        BackendTime backendTime = new BackendTime();
        // Each key is required: if one is missing, get returns null and getAsString throws before
        // the object is returned.
        backendTime.setTime(jsonObj.get("time").getAsString());
        backendTime.setDate(jsonObj.get("date").getAsString());
        backendTime.setDateTime(jsonObj.get("dateTime").getAsString());
        backendTime.setTimezone(jsonObj.get("timezone").getAsString());
        backendTime.setUtcOffset(jsonObj.get("utcOffset").getAsString());

        return backendTime;
    }
}
