/*
 * A Robolectric test checking that the app's push receiver logs an arrival under its tag. The
 * trigger is a broadcast aimed at the app's package, with the arrived action and a
 * PushNotificationMessage under "message".
 */
package io.rong.imkit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import io.rong.push.notification.PushNotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RongCloudPushReceiverTest {
    @Test
    public void pushBroadcastReachesTheReceiver() {
        Intent intent = new Intent("io.rong.push.NOTIFICATION_ARRIVED")
                .setPackage("com.welvivel.ilvb")
                .putExtra("message", new PushNotificationMessage());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper, and idling it runs the receiver before
        // the log is read.
        ShadowLooper.idleMainLooper();
        assertEquals("RongCloudPushReceiver onNotificationMessageArrived",
                ShadowLog.getLogsForTag("RongCloudPushReceiver").get(0).msg);
    }
}
