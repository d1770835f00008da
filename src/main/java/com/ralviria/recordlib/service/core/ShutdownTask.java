/*
 * Runnable that releases the renderer, the publisher and the audio source in that order, then
 * shuts down the client's executor last.
 */
package com.ralviria.recordlib.service.core;

class ShutdownTask implements Runnable {

    final RecordClient client;

    ShutdownTask(RecordClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.renderer.release();
        client.publisher.release();
        client.audioSource.release();
        client.executor.shutdown();
    }
}
