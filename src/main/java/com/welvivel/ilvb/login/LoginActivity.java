/*
 * An activity with no behaviour beyond the platform Activity it extends.
 */
package com.welvivel.ilvb.login;

import android.app.Activity;

public class LoginActivity extends Activity {
}
