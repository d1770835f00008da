/*
 * Push message receiver whose arrival and click callbacks each write a fixed debug log line and
 * return false.
 */
package io.rong.imkit;

import android.content.Context;
import android.util.Log;

import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class RongCloudPushReceiver extends PushMessageReceiver {

    /**
     * 收到推送消息后回调。 当通知消息送达客户端时回调此方法。
     */
    @Override
    public boolean onNotificationMessageArrived(Context context, final PushNotificationMessage message) {
        // The context and message are not read here; only the tagged debug entry is written.
        Log.d("RongCloudPushReceiver", "RongCloudPushReceiver onNotificationMessageArrived");
        return false;
    }

    /**
     * 通知消息被用户点击时回调此方法。
     */
    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage message) {
        // As on arrival, the clicked message is ignored apart from this log line.
        Log.d("RongCloudPushReceiver", "RongCloudPushReceiver onNotificationMessageClicked");
        return false;
    }
}
