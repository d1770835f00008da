/*
 * Mixer callback that mixes queued audio from mPipMixerSync into the outgoing samples. It works
 * like PipMixerListener, but it requires the queue to exist instead of a PiP player.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

class RtcMixerListener implements OnPipMixerListener {
    final KSYStreamer streamer;

    RtcMixerListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public short[] onPipMixer(short[] in, int len) {
        if (streamer.mPipMixerSync != null && streamer.isStreaming) {
            short[] pcm = streamer.mPipMixerSync.get(len);
            // A full block of len samples and a plugged headset are both required; otherwise the
            // input passes through unchanged.
            if (pcm != null && pcm.length == len && streamer.mHeadsetPluged) {
                in = AudioUtils.mixVoice(in, pcm, 1.0f, 1.0f, len);
            }
        }
        return in;
    }
}
