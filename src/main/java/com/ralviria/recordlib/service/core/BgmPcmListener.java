package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;

/**
 * Queues background music PCM for StreamerBgmMixerListener.
 */
class BgmPcmListener implements KSYBgmPlayer.OnBgmPcmListener {
    final KSYStreamer streamer;

    BgmPcmListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onPcmData(short[] data, long timestamp) {
        // Data that arrives while not streaming is dropped, not buffered.
        if (streamer.isStreaming) {
            streamer.mBgmMixerSync.put(data);
        }
    }
}
