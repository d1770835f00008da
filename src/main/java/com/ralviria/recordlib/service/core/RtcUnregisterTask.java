/*
 * Runnable that unregisters from RTC and then shuts down the native engine, setting mRTCState to 3
 * between the two steps and to 0 once uninit returns.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;

class RtcUnregisterTask implements Runnable {
    final KSYHardwareStreamer streamer;

    RtcUnregisterTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        NativeRTC.unregister();
        streamer.mRTCState.set(3);
        NativeRTC.uninit();
        streamer.mRTCState.set(0);
    }
}
