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
        int videoWidth = player.getVideoWidth();
        int videoHeight = player.getVideoHeight();

        // Five buffers at four bytes per pixel, so a 640x360 video gives 921600 bytes per
        // buffer.
        ByteBuffer[] buffers = new ByteBuffer[5];

        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = ByteBuffer.allocate(videoWidth * videoHeight * 4);
            // All buffers are added before start() is called.
            player.addVideoRawBuffer(buffers[i].array());
        }
        player.start();
    }
}
