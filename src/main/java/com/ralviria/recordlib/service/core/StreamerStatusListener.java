/*
 * Status callback that marks the streamer live when the stream opens and hands every other status
 * code, apart from a fixed set of tolerated ones, to stopStreamInternal.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

class StreamerStatusListener implements OnStatusListener {
    final KSYStreamer streamer;

    StreamerStatusListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onStatus(int what, int arg1, int arg2, String extra) {

        // This listener only sets isStreaming; nothing here clears it.
        if (what == KSYStreamer.KSYVIDEO_OPEN_STREAM_SUCC) {
            streamer.isStreaming = true;
        }

        // any status code not listed here stops the stream
        switch (what) {
            // The open-success code sets isStreaming above and is also in the tolerated list, so
            // it never stops the stream.
            case KSYStreamer.KSYVIDEO_OPEN_STREAM_SUCC:
            case KSYStreamer.KSYVIDEO_NETWORK_NOT_GOOD:
            case 3002:
            case 3003:
            case 100:
            case KSYStreamer.KSYVIDEO_INIT_DONE:
            case KSYStreamer.KSYVIDEO_PIP_EXCEPTION:
            case KSYStreamer.KSYVIDEO_RENDER_EXCEPTION:
            case 4001:
                break;
            default:
                streamer.stopStreamInternal(what);
        }
    }

}
