package com.ralviria.recordlib.service.stats;

/**
 * The identity under which the stream logs are reported to the stat library's LogClient.
 */
public class StreamLogWrapper {
    private static final StreamLogWrapper sInstance = new StreamLogWrapper();

    private final String mAppId = "recordlib";
    private final String mAppKey = "recordlib-stream-log";

    public static StreamLogWrapper getInstance() {
        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
