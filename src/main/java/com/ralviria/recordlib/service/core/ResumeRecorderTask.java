/*
 * Runnable that resumes the streamer's paused recorder; mRecording is left as it is.
 */
package com.ralviria.recordlib.service.core;

class ResumeRecorderTask implements Runnable {
    final KSYHardwareStreamer streamer;

    ResumeRecorderTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        streamer.mRecorder.resume();
    }
}
