/*
 * Handler bound to the given Looper that turns message codes into recording calls on the client:
 * 100 starts recording, 5 stops it, and every other code is ignored.
 */
package com.ralviria.recordlib.service.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
    final RecordClient client;

    MessageHandler(RecordClient client, Looper looper) {
        // Because of this looper, handleMessage runs on the looper's thread and not on the
        // sender's thread.
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 5:
                client.stopRecording();
                break;
            case 100:
                client.startRecording();
                break;
            default:
                break;
        }

    }
}
