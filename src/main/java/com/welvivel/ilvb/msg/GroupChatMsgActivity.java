/*
 * An empty activity: everything comes from the platform Activity it extends.
 */
package com.welvivel.ilvb.msg;

import android.app.Activity;

public class GroupChatMsgActivity extends Activity {
}
