/*
 * Gson deserializer that builds a CredentialsResponse from a JSON object's result string and
 * integer errorCode.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.CredentialsResponse;

import java.lang.reflect.Type;

public class CredentialsResponseDeserializer implements JsonDeserializer<CredentialsResponse> {
    @Override
    public CredentialsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // errorCode goes through getAsInt, so a numeric string such as "2" also parses, while a
        // non-numeric value throws NumberFormatException; both keys must exist.
        return new CredentialsResponse(jsonObj.get("result").getAsString(), jsonObj.get("errorCode").getAsInt());
    }
}
