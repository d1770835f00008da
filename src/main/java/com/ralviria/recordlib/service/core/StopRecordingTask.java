/*
 * Runnable that stops the recorder and clears mRecording. mStartedBefore stays set, so the next
 * StartRecordingTask prepares the recorder again first.
 */
package com.ralviria.recordlib.service.core;

class StopRecordingTask implements Runnable {
    final KSYHardwareStreamer streamer;

    StopRecordingTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        streamer.mRecorder.stop();
        streamer.mRecording = false;
    }
}
