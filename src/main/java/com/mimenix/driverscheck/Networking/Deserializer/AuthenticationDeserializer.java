/*
 * Gson deserializer that builds an AuthenticationResponse from a JSON object by reading four
 * fields and passing them to its constructor.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.AuthenticationResponse;

import java.lang.reflect.Type;

public class AuthenticationDeserializer implements JsonDeserializer<AuthenticationResponse> {

    @Override
    public AuthenticationResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();

        // All four keys must be present, because a missing key makes get return null and the
        // chained getAs call throw; "r" must also be numeric.
        return new AuthenticationResponse(jsonObj.get("result").getAsString(), jsonObj.get("token").getAsString(),
                jsonObj.get("r").getAsInt(), jsonObj.get("s").getAsString());
    }
}
