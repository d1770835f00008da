package com.ralviria.recordlib.service.core;

import java.io.IOException;

/**
 * Starts the recorder and marks the streamer as having started once.
 */
class StartRecordingTask implements Runnable {
    final KSYHardwareStreamer streamer;

    StartRecordingTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        // prepare runs only on starts after the first. An IOException from it is printed and
        // the recorder is not started.
        if (streamer.mStartedBefore) {
            try {
                streamer.mRecorder.prepare(streamer.mConfig);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        streamer.mRecorder.start();
        streamer.mRecording = true;
        streamer.mStartedBefore = true;
    }
}
