package com.ralviria.recordlib.service.stats;

import android.content.Context;

import com.ralviria.recordlib.service.core.KSYStreamerApi;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.statlibrary.log.LogClient;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stream log of one push, when the config enables the stat module. startReport runs LogInitTask
 * and then, every interval, reports the streamer's figures to the OnLogEventListener (header and
 * figures) and to LogClient (figures; it holds the header). After the last report, which
 * reportStop sends, and after setReportEnabled(false) or release, nothing more is sent until the
 * next startReport.
 */
public class LogReportManager {
    final Context context;
    // Milliseconds between two reports.
    int interval = 5000;

    private final KSYStreamerApi mStreamer;
    private KSYStreamerConfig mConfig;
    private volatile OnLogEventListener mListener;
    private String mActionId;
    private String mUuid;
    private volatile String mHeaderJson;
    private volatile boolean mReportEnabled;
    private volatile boolean mForeground = true;
    private ScheduledExecutorService mExecutor;
    private ScheduledFuture<?> mReportTask;

    public LogReportManager(Context context, KSYStreamerApi streamer) {
        this.context = context;
        mStreamer = streamer;
    }

    public void setConfig(KSYStreamerConfig config) {
        mConfig = config;
    }

    void storeHeaderJson(String headerJson) {
        mHeaderJson = headerJson;
    }

    public synchronized void startReport(KSYStreamerConfig config, OnLogEventListener listener,
                                         String actionId, String uuid) {
        mConfig = config;
        mListener = listener;
        mActionId = actionId;
        mUuid = uuid;
        if (!config.isEnableStreamStatModule()) {
            return;
        }
        cancelReports();
        mReportEnabled = true;
        mStreamer.setLogInterval(interval);
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        // One thread: the init runs before the first report.
        mExecutor.execute(new LogInitTask(this));
        mReportTask = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                send(figures("stat"));
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * The last report of a push: stopped by an error status (its code) or by the user (9999).
     */
    public synchronized void reportStop(boolean byError, int code) {
        cancelReports();
        Map<String, Object> report = figures("stop");
        report.put("by_error", byError);
        report.put("code", code);
        send(report);
        mReportEnabled = false;
    }

    public synchronized void setReportEnabled(boolean enabled) {
        mReportEnabled = enabled;
        if (!enabled) {
            cancelReports();
        }
    }

    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    public synchronized void release() {
        setReportEnabled(false);
        mListener = null;
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    private void cancelReports() {
        if (mReportTask != null) {
            mReportTask.cancel(false);
            mReportTask = null;
        }
    }

    private Map<String, Object> figures(String type) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("type", type);
        f.put("action_id", mActionId);
        f.put("uuid", mUuid);
        f.put("url", mConfig.getUrl());
        f.put("foreground", mForeground);
        f.put("time", mStreamer.getCurrentUnixTime());
        f.put("host_ip", mStreamer.getRtmpHostIP());
        f.put("dns_ms", mStreamer.getDnsParseTime());
        f.put("connect_ms", mStreamer.getConnectTime());
        f.put("width", mStreamer.getActualWidth());
        f.put("height", mStreamer.getActualHeight());
        f.put("bitrate", mStreamer.getCurrentBitrate());
        f.put("bandwidth", mStreamer.getEstimateBandWidth());
        f.put("uploaded_kb", mStreamer.getUploadedKBytes());
        f.put("encoded_frames", mStreamer.getEncodedFrames());
        f.put("dropped_frames", mStreamer.getDroppedFrameCount());
        f.put("dropped_am", mStreamer.getDroppedFrameCountAM());
        f.put("dropped_bm", mStreamer.getDroppedFrameCountBM());
        return f;
    }

    // Under the lock, so no periodic report slips out after reportStop or setReportEnabled(false).
    private synchronized void send(Map<String, Object> figures) {
        if (!mReportEnabled) {
            return;
        }
        String body = new JSONObject(figures).toString();
        OnLogEventListener listener = mListener;
        if (listener != null) {
            listener.onLogEvent(new StringBuffer("{\"header\":" + mHeaderJson + ",\"body\":" + body + "}"));
        }
        LogClient client = LogClient.getInstance();
        if (client != null) {
            client.put(body);
        }
    }
}
