/*
 * Runnable that pauses the streamer's recorder; unlike StopRecordingTask, it leaves mRecording
 * unchanged.
 */
package com.ralviria.recordlib.service.core;

class PauseRecorderTask implements Runnable {
    final KSYHardwareStreamer streamer;

    PauseRecorderTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        streamer.mRecorder.pause();
    }
}
