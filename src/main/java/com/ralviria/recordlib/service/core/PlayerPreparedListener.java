package com.ralviria.recordlib.service.core;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.nio.ByteBuffer;

/**
 * On prepare, feeds decoded video into raw buffers instead of a display. Both streamers' players
 * use it.
 */
class PlayerPreparedListener implements IMediaPlayer.OnPreparedListener {

    @Override
    public void onPrepared(IMediaPlayer mp) {
        KSYMediaPlayer player = (KSYMediaPlayer) mp;
        player.setDisplay(null);
        int mMediaPlayerVideoWidth = player.getVideoWidth();
        int mMediaPlayerVideoHeight = player.getVideoHeight();

        // Five buffers at four bytes per pixel, so a 640x360 video gives 921600 bytes per
        // buffer.
        ByteBuffer[] mMediaPlayerByteBuffers = new ByteBuffer[5];

        for (int i = 0; i < mMediaPlayerByteBuffers.length; i++) {
            mMediaPlayerByteBuffers[i] = ByteBuffer.allocate(mMediaPlayerVideoWidth * mMediaPlayerVideoHeight * 4);
            // All buffers are added before start() is called.
            player.addVideoRawBuffer(mMediaPlayerByteBuffers[i].array());
        }
        player.start();
    }
}
