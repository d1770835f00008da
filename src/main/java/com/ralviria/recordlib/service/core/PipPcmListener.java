/*
 * Receives decoded PCM from the PiP media player, resamples it and queues it in mPipMixerSync for
 * PipMixerListener and RtcMixerListener. Unlike the background-music path, it queues whether or
 * not the stream is live.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.nio.ByteBuffer;

class PipPcmListener implements KSYMediaPlayer.OnAudioPCMListener {
    final KSYStreamer streamer;

    PipPcmListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer bb, long pts, int channels, int sampleRate, int sampleFmt) {
        // The resampler is built from the first block's format and never rebuilt, so later blocks
        // are converted as if they had that same rate, channel count and format.
        if (streamer.mPipResample == null) {
            // The target is the streamer's rate (the voice it is mixed into), one channel and sample format 6.
            streamer.mPipResample = new AudioResample(new AudioResample.AFormat(sampleRate, channels, sampleFmt), new AudioResample.AFormat(streamer.ksyStreamer.getAudioSampleRate(), 1, 6));
        }

        // When convert returns null, nothing is queued for this block.
        bb = streamer.mPipResample.convert(bb);
        if (bb != null) {
            // Each 16-bit sample takes two bytes, so a 4096-byte result gives 2048 shorts.
            short[] pcm = AudioUtils.byteToShortArray(bb, bb.limit() / 2);
            streamer.mPipMixerSync.put(pcm);
        }
    }
}
