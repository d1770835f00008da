package com.ralviria.recordlib.service.streamer;

/**
 * Hears every status event: 0 and positive codes are information, negative codes are errors.
 */
public interface OnStatusListener {
    void onStatus(int what, int arg1, int arg2, String extra);
}
