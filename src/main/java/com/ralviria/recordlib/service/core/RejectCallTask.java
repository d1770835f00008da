/*
 * Runnable that asks the native RTC layer to reject the incoming call when an executor runs it.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;

class RejectCallTask implements Runnable {
     final KSYHardwareStreamer streamer;

    RejectCallTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        NativeRTC.rejectCall();
    }
}
