/*
 * Runnable that resumes the client's publisher and then sets streaming to true.
 */
package com.ralviria.recordlib.service.core;

class ResumeStreamTask implements Runnable{

    final RecordClient client;

    ResumeStreamTask(RecordClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.publisher.resume();
        client.streaming = true;
    }
}
