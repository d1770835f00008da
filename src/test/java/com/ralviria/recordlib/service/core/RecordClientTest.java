/*
 * Drives the software-encoding streamer end to end under Robolectric against a local PublishSink.
 * It covers preview, push, pause and resume, a reconnect on a new config, stop, a second start and
 * destroy. Status codes reach the test through a queue fed by the listener, and fields of the
 * inner RecordClient (streaming, surfaceTextureBound, executor, renderer, camera) are read
 * directly. Each wait is a poll of up to 200 rounds of 50 ms, about ten seconds in all, so a
 * stalled step fails the test instead of hanging it.
 */
package com.ralviria.recordlib.service.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.opengl.GLSurfaceView;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import stub.sink.PublishSink;

@RunWith(RobolectricTestRunner.class)
public class RecordClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void softwarePathPreviewsStreamsPausesAndShutsDown() throws Exception {
        // The shadow must know a camera before the preview can open one; id 0 is registered with
        // default info.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Port 0 lets the sink pick its port, and the URL below reads the real one back with
        // getPort.
        PublishSink sink = PublishSink.start(0, tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        KSYStreamer s = new KSYStreamer(app);
        s.setConfig(new KSYStreamerConfig.Builder().setmUrl("rtmp://localhost:" + sink.getPort() + "/live/s")
                .setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.SOFTWARE).build());
        // Only the what code is queued; arg1, arg2 and extra are dropped.
        final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        s.setOnStatusListener(new OnStatusListener() {
            @Override
            public void onStatus(int what, int arg1, int arg2, String extra) {
                events.add(what);
            }
        });
        s.setDisplayPreview(new GLSurfaceView(app));
        // Running the main looper's pending tasks lets the preview setup post its status, and 1000
        // must be the first code seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, (int) events.poll(10, TimeUnit.SECONDS));
        RecordClient c = (RecordClient) s.ksyStreamer;
        assertTrue(shadowOf(c.camera.getCamera()).isPreviewing());
        // The bind waits for the renderer's texture, which the GL thread's created callback makes.
        assertFalse(c.surfaceTextureBound);
        // Called by hand on the test thread with null GL arguments; the bind then completes
        // asynchronously, hence the poll that follows.
        c.renderer.onSurfaceCreated(null, null);
        for (int i = 0; i < 200 && !c.surfaceTextureBound; i++) Thread.sleep(50);
        assertTrue(c.surfaceTextureBound);
        assertNotNull(c.renderer.getSurfaceTexture());

        final AtomicInteger blocks = new AtomicInteger();
        s.setOnAudioRawDataListener(new OnAudioRawDataListener() {
            @Override
            public short[] OnAudioRawData(short[] pcm, int len) {
                blocks.incrementAndGet();
                return pcm;
            }
        });
        s.startStream();
        assertEquals(0, (int) events.poll(10, TimeUnit.SECONDS));
        // More than 8 uploaded KBytes shows that media, not just a connection, reached the sink.
        for (int i = 0; i < 200 && s.getUploadedKBytes() <= 8; i++) Thread.sleep(50);
        assertTrue(s.getUploadedKBytes() > 8);
        s.onPause();
        for (int i = 0; i < 200 && c.streaming; i++) Thread.sleep(50);
        assertFalse(c.streaming);
        // Paused: nothing more is sent.
        Thread.sleep(200);
        // The first reading is taken after a 200 ms settle, so data still in flight when streaming
        // stopped is counted before the two readings are compared.
        long sent = sink.getBytesReceived();
        Thread.sleep(300);
        assertEquals(sent, sink.getBytesReceived());
        s.onResume();
        for (int i = 0; i < 200 && !c.streaming; i++) Thread.sleep(50);
        assertTrue(c.streaming);
        // A new config while streaming reconnects (RestartTask).
        s.updateConfig(s.getConfig());
        // Each connection leaves its own file in the sink, so a second file shows that the
        // reconnect happened.
        for (int i = 0; i < 200 && sink.getFiles().size() < 2; i++) Thread.sleep(50);
        assertEquals(2, sink.getFiles().size());
        s.stopStream();
        // Stopping must both clear the streaming flag and close the sink's connection before the
        // loop ends.
        for (int i = 0; i < 200 && (c.streaming || sink.getOpenConnections() > 0); i++) Thread.sleep(50);
        assertTrue(!c.streaming && sink.getOpenConnections() == 0);

        s.startStream();
        assertEquals(0, (int) events.poll(10, TimeUnit.SECONDS));
        s.onDestroy();
        // onDestroy shuts the executor down; awaitTermination returns true only once its tasks
        // have finished.
        assertTrue(c.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertNull(c.renderer.getSurfaceTexture());
        for (int i = 0; i < 200 && sink.getOpenConnections() > 0; i++) Thread.sleep(50);
        assertEquals(0, sink.getOpenConnections());
        // The count must be positive, so audio was captured, and unchanged 200 ms later, so
        // capture stopped along with the streamer.
        int n = blocks.get();
        Thread.sleep(200);
        assertTrue(n > 0 && blocks.get() == n);
        sink.close();
    }
}
