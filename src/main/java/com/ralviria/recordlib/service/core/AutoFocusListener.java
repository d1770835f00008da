/*
 * Camera autofocus callback that tells the client's camera wrapper that focusing has finished; the
 * success flag is ignored, so failure is handled the same as success.
 */
package com.ralviria.recordlib.service.core;

import android.hardware.Camera;

class AutoFocusListener implements Camera.AutoFocusCallback {

    final RecordClient client;

    AutoFocusListener(RecordClient client) {
        this.client = client;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        client.camera.onFocusFinished();
    }
}
