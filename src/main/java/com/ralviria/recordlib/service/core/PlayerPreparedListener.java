package com.ralviria.recordlib.service.core;

import com.ksyun.media.player.IMediaPlayer;

import java.nio.ByteBuffer;

/**
 * On prepare, feeds decoded video into raw buffers instead of a display.
 */
class PlayerPreparedListener implements IMediaPlayer.OnPreparedListener {

    final KSYHardwareStreamer streamer;

    PlayerPreparedListener(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        if (streamer.mKsyMediaPlayer != null) {
            streamer.mKsyMediaPlayer.setDisplay(null);
            int mMediaPlayerVideoWidth = streamer.mKsyMediaPlayer.getVideoWidth();
            int mMediaPlayerVideoHeight = streamer.mKsyMediaPlayer.getVideoHeight();

            // Five buffers at four bytes per pixel, so a 640x360 video gives 921600 bytes per
            // buffer.
            ByteBuffer[] mMediaPlayerByteBuffers = new ByteBuffer[5];

            for (int i = 0; i < mMediaPlayerByteBuffers.length; i++) {
                mMediaPlayerByteBuffers[i] = ByteBuffer.allocate(mMediaPlayerVideoWidth * mMediaPlayerVideoHeight * 4);
                // All buffers are added before start() is called.
                streamer.mKsyMediaPlayer.addVideoRawBuffer(mMediaPlayerByteBuffers[i].array());
            }
            streamer.mKsyMediaPlayer.start();
        }
    }
}
