package com.ralviria.recordlib.service.streamer;

/**
 * Gets each camera preview frame (NV21, width x height). The buffer goes back to the camera when
 * this returns, so it must not be kept.
 */
public interface OnPreviewFrameListener {
    void onPreviewFrame(byte[] data, int width, int height);
}
