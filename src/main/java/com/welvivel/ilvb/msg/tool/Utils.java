package com.welvivel.ilvb.msg.tool;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.welvivel.ilvb.AULiveApplication;

import java.util.List;

public class Utils {
    public static boolean isSocketConnected;
    public static boolean isSocketLogin;
    /** The account signed in elsewhere (reconn). */
    public static boolean isAgainLogin;
    /** The user left after signing in elsewhere: the socket is not started again. */
    public static boolean isExitLogin;
    public static boolean isShowNewVistor;

    /** The conversation id of two users: the smaller uid, "_", the larger, whatever the order. */
    public static String getChatMid(String uid, String otherUid) {
        return Long.parseLong(uid) < Long.parseLong(otherUid) ? uid + "_" + otherUid
                : otherUid + "_" + uid;
    }

    /** The uid in a conversation id that is not the signed-in user's; null for no such id. */
    public static String getFriendUid(String mid) {
        if (mid == null || mid.split("_").length != 2) {
            return null;
        }
        String[] uids = mid.split("_");
        return uids[0].equals(AULiveApplication.getUserInfo().getUid()) ? uids[1] : uids[0];
    }

    /**
     * The line the conversation list shows for a message: a text message's text (msg_type 1),
     * else what kind of message came.
     */
    public static String getShowConversationMsg(int msgType, JsonObject data, boolean isOther) {
        switch (msgType) {
            case 1:
                return data.get("msg").getAsString();
            case 2:
                return "[图片]";
            case 3:
                return "[语音]";
            default:
                return isOther ? "[新消息]" : "[消息]";
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String trans(int resId) {
        return com.jack.utils.Utils.trans(resId);
    }
}
