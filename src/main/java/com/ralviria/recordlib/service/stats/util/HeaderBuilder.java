package com.ralviria.recordlib.service.stats.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header sent with every stream log: which app on which device.
 */
public class HeaderBuilder {

    public static JSONObject build(Context context) {
        JSONObject header = new JSONObject();
        try {
            header.put("pkg", context.getPackageName());
            header.put("dev_model", Build.MODEL);
            header.put("os", "android");
            header.put("os_ver", Build.VERSION.RELEASE);
            header.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here
        }
        return header;
    }
}
