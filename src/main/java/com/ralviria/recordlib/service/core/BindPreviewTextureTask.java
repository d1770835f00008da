/*
 * Runnable that binds the renderer's SurfaceTexture as the camera's preview target and then asks
 * the GL view to draw. The client's surfaceTextureBound flag makes the bind happen only once, so
 * the task can be posted again and again.
 */
package com.ralviria.recordlib.service.core;

import android.util.Log;

import java.io.IOException;

class BindPreviewTextureTask implements Runnable{

    final RecordClient client;

    BindPreviewTextureTask(RecordClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // All three checks must pass. If the texture or the camera is not ready yet, the bind is
        // skipped and a later run can try again.
        if (!client.surfaceTextureBound && client.renderer.getSurfaceTexture() != null && client.camera != null) {

            try {
                client.camera.getCamera().setPreviewTexture(client.renderer.getSurfaceTexture());
                // Set only after a bind that worked, so a failed bind is tried again on the next
                // run.
                client.surfaceTextureBound = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This is logged after every bind attempt, including one that threw.
            Log.e("QYRecordClient", "do bindSurfaceTextureAndRender.. done");
        }

        // A render is requested on every run, whether or not a bind happened.
        if (client.glSurfaceView != null) {
            client.glSurfaceView.requestRender();
        }

    }
}
