/*
 * Runnable that pauses the client's publisher and then clears streaming; ResumeStreamTask reverses
 * both steps.
 */
package com.ralviria.recordlib.service.core;

class PauseStreamTask implements  Runnable {

    final RecordClient client;

    PauseStreamTask(RecordClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.publisher.pause();
        client.streaming = false;
    }
}
