/*
 * Callback that receives raw video frame bytes from NativeRTC, along with their format code, width
 * and height.
 */
package com.ralviria.recordlib.service.rtc;

public interface VideoRawDataListener {
    public void onVideoRawData(byte[] data, int format, int width, int height);
}
