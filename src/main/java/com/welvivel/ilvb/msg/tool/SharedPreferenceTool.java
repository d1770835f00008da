/*
 * Singleton over the app's default SharedPreferences, which are looked up afresh on each call from
 * AULiveApplication.mContext, so it works only once that context is set.
 */
package com.welvivel.ilvb.msg.tool;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvivel.ilvb.AULiveApplication;

/** The app's preferences. */
public class SharedPreferenceTool {
    /** true: incoming chat messages are neither stored nor counted. */
    public static final String NO_MSG_RECIEVED_KEY = "NO_MSG_RECIEVED_KEY";
    /** false: no system notification for new messages. */
    public static final String NEW_MSG_NOTICE_KEY = "NEW_MSG_NOTICE_KEY";
    /**
     * Created eagerly; it holds no state of its own.
     */
    private static final SharedPreferenceTool instance = new SharedPreferenceTool();

    public static SharedPreferenceTool getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AULiveApplication.mContext);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    /**
     * apply updates the in-memory values at once, so a following getString sees the new value, and
     * writes to disk in the background.
     */
    public void saveString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
