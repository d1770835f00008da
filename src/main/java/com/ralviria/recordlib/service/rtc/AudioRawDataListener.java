/*
 * Callback that receives raw audio bytes from NativeRTC, with their length and a timestamp.
 */
package com.ralviria.recordlib.service.rtc;

public interface AudioRawDataListener {
    public void onRTCAudioRawData(byte[] data, int size, long ts);
}
