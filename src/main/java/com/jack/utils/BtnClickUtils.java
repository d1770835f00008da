package com.jack.utils;

import android.os.SystemClock;

public class BtnClickUtils {
    private static long lastClickTime;

    /** True for a click less than 500 ms after the last one that counted. */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
