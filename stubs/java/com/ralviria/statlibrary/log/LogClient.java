/*
 * Stand-in for the separate stat library's LogClient (com.ralviria.statlibrary.log), which sends
 * the stream logs to a stat server that is not to be had here. This plain stand-in keeps the
 * logs it is given and, once started, writes them with their header to the Android log every
 * interval instead of sending them.
 */
package com.ralviria.statlibrary.log;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LogClient {
    private static final String TAG = "LogClient";
    private static LogClient sInstance;

    private String mAppId;
    private JSONObject mHeader;
    private String mSessionId;
    private int mIntervalMs = 5000;
    private final List<String> mPending = new ArrayList<>();
    private ScheduledExecutorService mSender;

    public static synchronized LogClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogClient();
        }
        return sInstance;
    }

    public static synchronized LogClient getInstance() {
        return sInstance;
    }

    public synchronized void init(String appId, String appKey) {
        mAppId = appId;
    }

    public synchronized void setHeaderJson(JSONObject header, String sessionId) {
        mHeader = header;
        mSessionId = sessionId;
    }

    public synchronized void sendIntervalRequest(int intervalMs) {
        if (intervalMs > 0) {
            mIntervalMs = intervalMs;
        }
    }

    public synchronized void start() {
        if (mSender == null) {
            mSender = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, TAG);
                    t.setDaemon(true);
                    return t;
                }
            });
            mSender.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            }, mIntervalMs, mIntervalMs,
                    TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void put(String log) {
        mPending.add(log);
    }

    private synchronized void flush() {
        for (String log : mPending) {
            Log.i(TAG, mAppId + " " + mSessionId + " " + mHeader + " " + log);
        }
        mPending.clear();
    }
}
