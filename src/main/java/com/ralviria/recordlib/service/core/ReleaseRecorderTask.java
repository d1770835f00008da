/*
 * Runnable that releases the streamer's recorder on whichever thread runs it.
 */
package com.ralviria.recordlib.service.core;

class ReleaseRecorderTask implements Runnable{
    final KSYHardwareStreamer streamer;

    ReleaseRecorderTask(KSYHardwareStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void run() {
        streamer.mRecorder.release();

    }
}
