/*
 * Stand-in for the push SDK's notification message (io.rong, not served): what a push
 * broadcast carries to PushMessageReceiver.
 */
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {
}
