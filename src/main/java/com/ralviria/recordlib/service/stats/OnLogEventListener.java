package com.ralviria.recordlib.service.stats;

/**
 * Hears each stream log report that LogReportManager sends, as one JSON text.
 */
public interface OnLogEventListener {
    void onLogEvent(StringBuffer singleLogContent);
}
