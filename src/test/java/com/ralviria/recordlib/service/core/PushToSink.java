/*
 * Runnable example that asserts nothing. It registers a camera, starts a PublishSink writing to
 * target/sink, prints every status, and streams with the hardware encoder. The shadow camera
 * yields a preview frame only when its callback is invoked, so the loop feeds one grey frame every
 * 66 ms for push.seconds, default 3. It then prints the upload, host and encoded frame count,
 * stops the stream, waits half a second and prints the size of each file the sink wrote.
 */
package com.ralviria.recordlib.service.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.sink.PublishSink;

/**
 * The README's library example: KSYStreamer pushes the camera and the microphone stand-in to a
 * PublishSink for a few seconds, then prints what arrived.
 * Run: mvn -q test -Dtest=PushToSink [-Dpush.seconds=5]
 */
@RunWith(RobolectricTestRunner.class)
public class PushToSink {
    @Test
    public void run() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PublishSink sink = PublishSink.start(0, new File("target/sink"));
        Context context = RuntimeEnvironment.getApplication();
        StreamStatusEventHandler.getInstance().addOnStatusListener(
                new OnStatusListener() {
                    @Override
                    public void onStatus(int what, int arg1, int arg2, String extra) {
                        System.out.println("status " + what + " " + extra);
                    }
                });

        KSYStreamer streamer = new KSYStreamer(context);
        streamer.setConfig(new KSYStreamerConfig.Builder()
                .setmUrl("rtmp://127.0.0.1:" + sink.getPort() + "/live/room").setFrameRate(15)
                .setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        streamer.setDisplayPreview(new GLSurfaceView(context));
        shadowOf(Looper.getMainLooper()).idle(); // the camera opens: status 1000
        streamer.startStream();
        // The host's camera gives a frame only when asked: a grey one every 66 ms.
        byte[] frame = new byte[CameraSharedData.previewWidth * CameraSharedData.previewHeight * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (long end = System.currentTimeMillis() + Long.getLong("push.seconds", 3) * 1000;
             System.currentTimeMillis() < end; Thread.sleep(66)) {
            shadowOf(streamer.getCameraProxy().getCamera()).invokePreviewCallback(frame);
        }
        System.out.println("uploaded " + streamer.getUploadedKBytes() + " KB to "
                + streamer.getRtmpHostIP() + ", " + streamer.getEncodedFrames() + " video frames");
        streamer.stopStream();
        // Gives the sink time to finish writing before the file sizes are printed.
        Thread.sleep(500);
        for (File f : sink.getFiles()) {
            System.out.println(f + ": " + f.length() + " bytes arrived");
        }
        streamer.onDestroy();
        sink.close();
    }
}
