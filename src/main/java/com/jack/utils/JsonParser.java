/*
 * Turns any object into JSON text, with a new Gson for each call.
 */
package com.jack.utils;

import com.google.gson.Gson;

public class JsonParser {
    public static String serializeToJson(Object object) {
        return new Gson().toJson(object);
    }
}
