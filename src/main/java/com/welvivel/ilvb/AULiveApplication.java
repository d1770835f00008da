package com.welvivel.ilvb;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.welvivel.ilvb.entity.LoginUserEntity;
import com.welvivel.ilvb.msg.DealSocketMsg;
import com.welvivel.ilvb.msg.tool.SharedPreferenceTool;

public class AULiveApplication extends Application {
    /** Where the login screen keeps the signed-in user, as the login reply's JSON. */
    public static final String USER_INFO_KEY = "JIESIHUO_phone.app100646015.twsapp.com";
    public static Context mContext;
    /** mid of the conversation shown on the chat screen, null when none is open. */
    public static String currChatMid;
    public static boolean isRequestConverationNetData;
    public static String oneToOneUid;
    /** Handles the chat socket; the home screen starts it for the signed-in user. */
    public static DealSocketMsg dealSocketMsg;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        registerActivityLifecycleCallbacks(ActivityStackManager.getInstance());
        dealSocketMsg = new DealSocketMsg();
        dealSocketMsg.setNotifyContext(this);
    }

    /** The signed-in user, or null when nobody is signed in. */
    public static LoginUserEntity getUserInfo() {
        String json = SharedPreferenceTool.getInstance().getString(USER_INFO_KEY, "");
        return json.length() == 0 ? null : new Gson().fromJson(json, LoginUserEntity.class);
    }

    public static void removeAllCookie() {
        CookieManager.getInstance().removeAllCookies(null);
    }
}
