/*
 * Runnable that asks the native RTC layer to answer the incoming call when an executor runs it.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;

class AnswerCallTask implements Runnable {
    final KSYHardwareStreamer streamer;

    AnswerCallTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        NativeRTC.answerCall();
    }
}
