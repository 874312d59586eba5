/*
 * Gson deserializer that converts a JSON array of interval objects into a list of ServiceInterval,
 * each holding a list of integer service days and four integer time bounds. It reads objects in
 * order, builds the inner day list element by element, and then applies the time fields through
 * setters.
 */
package com.mimenix.driverscheck.Networking.Deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mimenix.driverscheck.Entity.ServiceInterval;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ServiceIntervalDeserializer implements JsonDeserializer<List<ServiceInterval>> {
    @Override
    public List<ServiceInterval> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The root must be a JSON array; an empty array gives an empty list.
        JsonArray jsonArr = json.getAsJsonArray();
        List<ServiceInterval> intervals = new ArrayList<ServiceInterval>();

        for (int i = 0; i < jsonArr.size(); i++) {
            JsonObject jsonObj = jsonArr.get(i).getAsJsonObject();

            ServiceInterval interval = new ServiceInterval();
            // serviceDays must itself be a JSON array, and a fresh list is built for each interval
            // so intervals never share a day list.
            JsonArray arr = jsonObj.get("serviceDays").getAsJsonArray();
            List<Integer> serviceDays = new ArrayList<Integer>();
            for (int j = 0; j < arr.size(); j++) {
                // Each day must be numeric; for example [1, 3, 5] becomes the Integer list 1, 3, 5
                // in the same order.
                serviceDays.add(arr.get(j).getAsInt());
            }
            interval.setServiceDays(serviceDays);
            // The four time fields are independent integers, so the order of these setter calls
            // does not matter, but each key must be present or getAsInt throws.
            interval.setLocMTimeEnd(jsonObj.get("locMTimeEnd").getAsInt());
            interval.setLocMTimeStart(jsonObj.get("locMTimeStart").getAsInt());
            interval.setLocTimeStart(jsonObj.get("locTimeStart").getAsInt());
            interval.setLocTimeEnd(jsonObj.get("locTimeEnd").getAsInt());
            intervals.add(interval);
        }

        return intervals;
    }
}
