/*
 * Wraps a Context to answer questions about the installed app; getMobileConfig builds a new
 * wrapper on every call.
 */
package com.jack.utils;

import android.content.Context;

/** Facts about the installed app. */
public class MobileConfig {
    private final Context context;

    private MobileConfig(Context context) {
        this.context = context;
    }

    public static MobileConfig getMobileConfig(Context context) {
        return new MobileConfig(context);
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
