/*
 * Stand-in for the player SDK's IMediaPlayer (com.ksyun.media.player, the maker's own package, not
 * fetched): the members the streaming library calls, nothing more.
 */
package com.ksyun.media.player;

public interface IMediaPlayer {
    int getVideoWidth();

    int getVideoHeight();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }
}
