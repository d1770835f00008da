/*
 * UI helpers built on the application's static Context: a toast from a caller's layout, a timed
 * bar over the top of an activity's content, and string-resource lookup.
 */
package com.jack.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivel.ilvb.AULiveApplication;

public class Utils {
    /** Shows the inflated toast layout with the text in its first TextView. */
    public static void setCustomViewToast(ViewGroup layout, boolean isShort, String text) {
        // Only direct children are searched, so a TextView nested deeper is not found and the
        // layout shows without the text.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setText(text);
                break;
            }
        }
        // Built on the Context held by AULiveApplication, so the caller needs no activity.
        Toast toast = new Toast(AULiveApplication.mContext);
        toast.setView(layout);
        toast.setDuration(isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        toast.show();
    }

    /** A bar with the text across the top of the activity for three seconds. */
    public static void showCroutonText(Activity activity, String text) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final TextView crouton = new TextView(activity);
        crouton.setText(text);
        crouton.setBackgroundColor(0xFFCC3333);
        crouton.setTextColor(0xFFFFFFFF);
        crouton.setGravity(Gravity.CENTER);
        // Added to the content frame at full width with top gravity, so it lies over the layout
        // instead of pushing it down.
        content.addView(crouton, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The bar removes itself after 3000 ms through its own queue, and nothing else holds it to
        // remove it sooner.
        crouton.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(crouton);
            }
        }, 3000);
    }

    /**
     * Resolves a string resource through the application Context.
     */
    public static String trans(int resId) {
        return AULiveApplication.mContext.getString(resId);
    }
}
