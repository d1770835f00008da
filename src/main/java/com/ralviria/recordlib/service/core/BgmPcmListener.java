package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Resamples background music PCM and queues it for StreamerBgmMixerListener.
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
            // Built on the first block, from the playing file's format, to the streamer's rate and one
            // channel, as PipPcmListener builds mPipResample.
            if (streamer.mBgmResample == null) {
                streamer.mBgmResample = new AudioResample(new AudioResample.AFormat(streamer.mBgmPlayer.getSampleRate(), streamer.mBgmPlayer.getChannels(), 1), new AudioResample.AFormat(streamer.ksyStreamer.getAudioSampleRate(), 1, 6));
            }
            ByteBuffer bb = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            bb.asShortBuffer().put(data);
            bb = streamer.mBgmResample.convert(bb);
            if (bb != null) {
                streamer.mBgmMixerSync.put(AudioUtils.byteToShortArray(bb, bb.limit() / 2));
            }
        }
    }
}
