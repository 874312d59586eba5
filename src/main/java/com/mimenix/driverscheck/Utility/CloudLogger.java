/*
 * Sends app events as JSON to a remote log endpoint and gathers per-step telemetry in static state
 * between step events. setWasCardDetected and setTrackingLost fill capped buffers;
 * sendSetCurrentStepEvent copies them into a "step" payload with the time since the previous step,
 * then clears them and restarts the clock. Every event passes through sendEvent, which stamps the
 * time on the calling thread and posts on a new thread, ignoring any failure.
 */
package com.mimenix.driverscheck.Utility;

import com.mimenix.driverscheck.Entity.User;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CloudLogger {
    private static final String API_URL = "https://in.logs.betterstack.com";
    private static final String BEARER_TOKEN = "YOUR_BEARER_TOKEN";

    /**
     * Built as JSON-like text by hand: "[" before the first entry, ", " between entries, and "]"
     * only when a step event reads it.
     */
    private static StringBuilder cardDetectedTimes = new StringBuilder("");
    private static ArrayList<Long> trackingLostTimes = new ArrayList<>();

    private static boolean lastValueForWasCardDetected = true;
    private static long timeSendSetCurrentStepEventCalled = 0;

    public static void setWasCardDetected(boolean value) {

        lastValueForWasCardDetected = value;

        // Before the first step event the stored time is 0, so this value is milliseconds since
        // the epoch rather than a duration.
        long durationSinceLastEvent = System.currentTimeMillis() - timeSendSetCurrentStepEventCalled;

        // The 300 limit is checked before appending, so the last entry may carry the text past 300
        // characters.
        if (cardDetectedTimes.length() < 300) {
            if (cardDetectedTimes.length() == 0) {
                cardDetectedTimes.append("[");
            }
            if (cardDetectedTimes.length() > 1) {
                cardDetectedTimes.append(", ");
            }
            cardDetectedTimes.append("{").append(value ? "\"y\"" : "\"n\"").append(": ").append(durationSinceLastEvent).append("}");
        }

    }
    public static void setTrackingLost() {
        long timeStamp = System.currentTimeMillis();
        // At most 30 timestamps are kept per step; later losses are dropped.
        if (trackingLostTimes.size() < 30) {
            trackingLostTimes.add(timeStamp);
        }
    }
    public static void reset() {
        cardDetectedTimes.setLength(0);
        trackingLostTimes.clear();
        lastValueForWasCardDetected = true;
        timeSendSetCurrentStepEventCalled = 0;
    }
    public static void sendSetCurrentStepEvent(String step) {
        sendSetCurrentStepEvent(step, null);
    }

    public static void sendSetCurrentStepEvent(final String stepName, final String comment) {
        long timeStamp = System.currentTimeMillis();

        // The lambda runs synchronously inside sendEvent before the clears below, so it reads the
        // buffers as they were; trackingLostTimes is copied because that list is cleared right
        // after.
        sendEvent("step", payload -> {
            payload.put("step", stepName);
            if (comment != null) {
                payload.put("debug", comment);
            }

            if (timeSendSetCurrentStepEventCalled != 0) {
                // For example 2500 ms since the previous step gives 2.5; the first step after
                // reset has no duration key.
                double duration = (timeStamp - timeSendSetCurrentStepEventCalled) / 1000.0; // Convert milliseconds to seconds
                payload.put("duration", duration);
            }

            if (cardDetectedTimes.length() > 1) {
                cardDetectedTimes.append("]");
                payload.put("cardDetected", cardDetectedTimes.toString());
            }
            if (!trackingLostTimes.isEmpty()) {
                payload.put("trackingLost", new ArrayList<>(trackingLostTimes));
            }

        });

        cardDetectedTimes.setLength(0); // Clear the string builder
        trackingLostTimes.clear();
        timeSendSetCurrentStepEventCalled = timeStamp;
    }

    public static void sendEvent(final String eventName, final CloudLoggerAddToMap addToMap) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        addToMap.addToMap(map);
        sendEvent(eventName, map);
    }


    public static void sendEvent(final String eventName) {
        sendEvent(eventName, new HashMap<String, Object>());
    }

    /**
     * The caller's map is changed in place and then used on another thread, so it must not be
     * reused after the call.
     */
    public static void sendEvent(final String identifier, final HashMap<String, Object> addToDictionary) {
        addToDictionary.put("dt", DateTimeUtility.getCurrentDateTimeInUTC());
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                // Runs on the background thread; if getting the user throws, the catch below
                // swallows it and the event is not sent.
                String uId = String.valueOf(User.getAppUser().getUserId());
                addToDictionary.put("m", identifier);
                addToDictionary.put("uId", uId);
                addToDictionary.put("v", 450002);
                String jsonBodyString = JsonUtility.createJsonString(addToDictionary);
                RequestBody requestBody = RequestBody.create(jsonBodyString, MediaType.get("application/json; charset=utf-8"));

                Request request = new Request.Builder()
                        .url(API_URL)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Bearer " + BEARER_TOKEN)
                        .post(requestBody)
                        .build();

                Response response = client.newCall(request).execute();
                // Closing the response releases its connection; the body is never read.
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {}
        }).start();
    }

    @FunctionalInterface
    public interface CloudLoggerAddToMap {
        void addToMap(HashMap<String, Object> payload);
    }
}
