/*
 * Gson deserializer that maps a JSON object's result field into a ResultResponse.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Networking.Responses.ResultResponse;

import java.lang.reflect.Type;

public class ResponseDeserializer implements JsonDeserializer<ResultResponse> {

    @Override
    public ResultResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObj = json.getAsJsonObject();
        // Only "result" is read, and other keys are ignored; a missing result key makes
        // getAsString throw on the null that get returns.
        return new ResultResponse(jsonObj.get("result").getAsString());
    }
}
