/*
 * Extends Activity and adds no fields, methods or behaviour of its own.
 */
package com.welvivel.ilvb.msg;

import android.app.Activity;

public class ChatMsgActivity extends Activity {
}
