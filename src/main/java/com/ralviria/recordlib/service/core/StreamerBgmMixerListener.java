/*
 * Mixer callback that mixes background music queued by BgmPcmListener in mBgmMixerSync into the
 * outgoing samples, but only while a BGM player exists and the stream is live.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;

class StreamerBgmMixerListener implements OnBgmMixerListener {
    final KSYStreamer streamer;

    StreamerBgmMixerListener(KSYStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public short[] onBgmMixer(short[] in, int len) {
        if (streamer.mBgmPlayer != null && streamer.isStreaming) {
            short[] pcm = streamer.mBgmMixerSync.get(len);
            // It needs exactly len queued samples and a plugged headset; otherwise the input comes
            // back unchanged.
            if (pcm != null && pcm.length == len && streamer.mHeadsetPluged) {
                in = AudioUtils.mixVoice(in, pcm, 1.0f, 1.0f, len);
            }
        }
        return in;
    }
}
