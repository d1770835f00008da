/*
 * Writes debug messages to the Android log under the tag Trace.
 */
package com.jack.utils;

import android.util.Log;

public class Trace {
    public static void d(String msg) {
        Log.d("Trace", msg);
    }
}
