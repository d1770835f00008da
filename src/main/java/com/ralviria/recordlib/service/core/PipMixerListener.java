/*
 * Mixer callback that adds queued picture-in-picture player audio, taken from mPipMixerSync, into
 * the streamer's outgoing voice samples.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

class PipMixerListener implements OnPipMixerListener {
    final KSYStreamer streamer;

    PipMixerListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public short[] onPipMixer(short[] in, int len) {
        // Nothing is mixed unless a PiP player is set and the stream is live.
        if (streamer.mPipPlayer != null && streamer.isStreaming) {
            short[] pcm = streamer.mPipMixerSync.get(len);
            // The block must have exactly len samples and a headset must be plugged in; otherwise
            // the input is returned without mixing.
            if (pcm != null && pcm.length == len && streamer.mHeadsetPluged) {
                in = AudioUtils.mixVoice(in, pcm, 1.0f, 1.0f, len);
            }
        }
        return in;
    }
}
