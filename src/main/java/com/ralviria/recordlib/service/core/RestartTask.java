/*
 * Runnable that resets the client first and then restarts its publisher, in that order.
 */
package com.ralviria.recordlib.service.core;

class RestartTask implements Runnable {
    final RecordClient client;

    RestartTask(RecordClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.reset();
        client.publisher.restart();
    }
}
