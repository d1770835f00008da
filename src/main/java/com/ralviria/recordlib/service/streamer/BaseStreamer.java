package com.ralviria.recordlib.service.streamer;

/**
 * A streamer the recorder tells when its offscreen (dummy) surface exists.
 */
public interface BaseStreamer {
    void onDummySurfaceCreated();
}
