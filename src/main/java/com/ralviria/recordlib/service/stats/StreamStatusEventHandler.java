/*
 * Keeps one shared set of status, error and info listeners and dispatches each emitted event to
 * them. getInstance creates the instance lazily under the class lock, and unInitInstance discards
 * it, so listeners must be registered again afterwards. Registration ignores null and already
 * present listeners, and emitEvent walks the lists in a fixed order: status first, then either
 * error or info.
 */
package com.ralviria.recordlib.service.stats;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide hub of stream status events. Every event reaches the status listeners; negative
 * codes also reach the error listeners, the others the info listeners. Listeners run on the
 * thread that emits the event.
 */
public class StreamStatusEventHandler {
    private static StreamStatusEventHandler sInstance;

    /**
     * Copy-on-write lists let emitEvent iterate a snapshot, so a listener may add or remove
     * listeners during dispatch; such changes apply from the next event.
     */
    private final List<OnStatusListener> mStatusListeners = new CopyOnWriteArrayList<>();
    private final List<OnStatusErrorListener> mErrorListeners = new CopyOnWriteArrayList<>();
    private final List<OnStatusInfoListener> mInfoListeners = new CopyOnWriteArrayList<>();

    public interface OnStatusErrorListener {
        void onError(int what, int arg1, int arg2, String msg);
    }

    public interface OnStatusInfoListener {
        void onInfo(int what, int arg1, int arg2, String msg);
    }

    public static synchronized StreamStatusEventHandler getInstance() {
        if (sInstance == null) {
            sInstance = new StreamStatusEventHandler();
        }
        return sInstance;
    }

    /**
     * Drops the instance with all its listeners; the next getInstance starts empty.
     */
    public static synchronized void unInitInstance() {
        sInstance = null;
    }

    public void addOnStatusListener(OnStatusListener listener) {
        // A listener equal to one already present is skipped, so adding it twice still gives one
        // call per event.
        if (listener != null && !mStatusListeners.contains(listener)) {
            mStatusListeners.add(listener);
        }
    }

    public void removeStatusListener(OnStatusListener listener) {
        // Removing a listener that was never added does nothing.
        mStatusListeners.remove(listener);
    }

    public void addOnStatusErrorListener(OnStatusErrorListener listener) {
        if (listener != null && !mErrorListeners.contains(listener)) {
            mErrorListeners.add(listener);
        }
    }

    public void removeStatusErrorListener(OnStatusErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void addOnStatusInfoListener(OnStatusInfoListener listener) {
        if (listener != null && !mInfoListeners.contains(listener)) {
            mInfoListeners.add(listener);
        }
    }

    public void removeStatusInfoListener(OnStatusInfoListener listener) {
        mInfoListeners.remove(listener);
    }

    public void emitEvent(int what, int arg1, int arg2, String extra) {
        // An exception thrown by a listener reaches the caller, and the remaining listeners for
        // that event are not called.
        for (OnStatusListener listener : mStatusListeners) {
            listener.onStatus(what, arg1, arg2, extra);
        }
        // Zero counts as information: what = 0 goes to the info listeners, what = -1 to the error
        // listeners.
        if (what < 0) {
            for (OnStatusErrorListener listener : mErrorListeners) {
                listener.onError(what, arg1, arg2, extra);
            }
        } else {
            for (OnStatusInfoListener listener : mInfoListeners) {
                listener.onInfo(what, arg1, arg2, extra);
            }
        }
    }
}
