/*
 * An activity that adds nothing to the platform Activity it extends.
 */
package com.welvivel.ilvb.home;

import android.app.Activity;

public class AULiveHomeActivity extends Activity {
}
