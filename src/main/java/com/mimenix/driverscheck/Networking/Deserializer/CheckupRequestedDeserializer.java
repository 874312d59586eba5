/*
 * Gson deserializer that wraps the single checkupRequested flag of a JSON object in a
 * CheckupRequestedResponse.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.CheckupRequestedResponse;

import java.lang.reflect.Type;

public class CheckupRequestedDeserializer implements JsonDeserializer<CheckupRequestedResponse> {
    @Override
    public CheckupRequestedResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // The key is required, and its value is read with getAsBoolean, so a missing key throws
        // instead of defaulting to false.
        return new CheckupRequestedResponse(jsonObj.get("checkupRequested").getAsBoolean());
    }
}
