/*
 * One static instance adds each activity in onActivityCreated and removes it in
 * onActivityDestroyed, so the list's last entry is the newest activity not yet destroyed.
 * exitActivity shuts the chat socket down, finishes each activity in a copy of the list and then
 * clears it. The other lifecycle callbacks do nothing.
 */
package com.welvivel.ilvb;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welvivel.ilvb.msg.socket.SocketManager;

import java.util.ArrayList;
import java.util.List;

/** The app's activities in the order they were created; the application registers it. */
public class ActivityStackManager implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStackManager instance = new ActivityStackManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static ActivityStackManager getInstance() {
        return instance;
    }

    /** The newest activity still alive, or null. */
    public Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finishes every activity of the app and shuts its chat socket down. */
    public void exitActivity() {
        SocketManager.getInstance(AULiveApplication.mContext).shutdown();
        // Iterates a copy, so a removal from the list during the loop cannot disturb it.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
        // Cleared at once, so getCurrentActivity returns null even before the finished activities
        // are destroyed.
        activities.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
