/*
 * Gson deserializer that wraps the resetCredentialsRequired value of a JSON object in a
 * PasswordStatResponse.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.PasswordStatResponse;

import java.lang.reflect.Type;

public class PasswordStatDeserializer implements JsonDeserializer<PasswordStatResponse> {

    @Override
    public PasswordStatResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // The flag is read as a string, not a boolean, so a JSON true arrives as "true" and any
        // interpretation happens in the response class.
        return new PasswordStatResponse(jsonObj.get("resetCredentialsRequired").getAsString());
    }
}
