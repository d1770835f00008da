/*
 * Runnable that starts the log client for a LogReportManager. It initializes the client with the
 * app id and key from StreamLogWrapper. It then sets a header built from the manager's context,
 * paired with a newly generated action id. It stores that header as text on the manager, applies
 * the manager's send interval and finally starts the client.
 */
package com.ralviria.recordlib.service.stats;

import android.util.Log;

import com.ralviria.recordlib.service.stats.util.ActionIdGenerator;
import com.ralviria.recordlib.service.stats.util.HeaderBuilder;
import com.ralviria.statlibrary.log.LogClient;

import org.json.JSONObject;

/**
 * Initialize log client
 */
class LogInitTask implements Runnable {

    final LogReportManager manager;

    LogInitTask(LogReportManager manager){
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.i("StreamLogReportManger","init log cleint begin");
        // The context is passed only on this first getInstance call; the later calls in this
        // method omit it.
        LogClient.getInstance(manager.context).init(StreamLogWrapper.getInstance().getAppId(),StreamLogWrapper.getInstance().getAppKey());
        JSONObject header = HeaderBuilder.build(manager.context);
        LogClient.getInstance().setHeaderJson(header, ActionIdGenerator.generate());
        // The same header object handed to the client is kept on the manager as its string form.
        manager.storeHeaderJson(header.toString());
        LogClient.getInstance().sendIntervalRequest(manager.interval);
        LogClient.getInstance().start();
        Log.i("StreamLogReportManger","init log cleint end");
    }
}
