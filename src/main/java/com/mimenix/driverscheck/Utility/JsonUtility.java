/*
 * Turns a string-keyed map into JSON text with a new default Gson instance on each call.
 */
package com.mimenix.driverscheck.Utility;

import com.google.gson.Gson;

import java.util.HashMap;

public final class JsonUtility {
    private JsonUtility() {
    }

    public static String createJsonString(final HashMap<String, Object> map) {
        return new Gson().toJson(map);
    }
}
