package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

/**
 * Maps native status codes onto the streamer's streaming flag.
 */
class StreamerStatusListener implements OnStatusListener {
    final KSYStreamer streamer;

    StreamerStatusListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onStatus(int what, int arg1, int arg2, String extra) {

        // Only code 0 sets isStreaming. Nothing here ever clears it.
        if (what == 0) {
            streamer.isStreaming = true;
        }

        // any status code not listed here stops the stream
        switch (what) {
            case 0:
            case 3001:
            case 3002:
            case 3003:
            case 100:
            case 1000:
            case 5001:
            case 5002:
            case 4001:
                break;
            default:
                streamer.stopStreamInternal(what);
        }
    }

}
