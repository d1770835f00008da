/*
 * Runnable that stops the native RTC call and then sets the streamer's mRTCState to 7.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;

class StopCallTask implements Runnable {
    final KSYHardwareStreamer streamer;

    StopCallTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        NativeRTC.stopCall();
        streamer.mRTCState.set(7);
    }
}
