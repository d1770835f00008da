/*
 * Robolectric tests of KSYStreamer on the hardware encode path, pushing to a local PublishSink.
 * setUp registers a front camera, writes a microphone file, starts the sink, queues every status
 * code and expects 1000 once the main looper runs. Each test then reads further codes with next()
 * and inspects the FLV the sink recorded, and tearDown destroys the streamer, closes the sink and
 * clears the microphone property.
 */
package com.ralviria.recordlib.service.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnStatusListener;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.sink.PublishSink;

@RunWith(RobolectricTestRunner.class)
public class KSYStreamerHardwareTest {
    /**
     * Filled from the status listener and drained by next(), so codes are checked in arrival
     * order.
     */
    final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    PublishSink sink;
    KSYStreamer streamer;

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        // The microphone stand-in repeats this file: every sample is 1000.
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        byte[] bytes = new byte[2048];
        for (int i = 0; i < bytes.length; i += 2) {
            // These are little-endian 16-bit samples: low byte 0xe8 (232) and high byte 3 give 3 ×
            // 256 + 232 = 1000.
            bytes[i] = (byte) 0xe8;
            bytes[i + 1] = 3;
        }
        Files.write(pcm.toPath(), bytes);
        System.setProperty("ksy.mic.file", pcm.getPath());
        sink = PublishSink.start(0, Files.createTempDirectory("sink").toFile());
        StreamStatusEventHandler.getInstance().addOnStatusListener(new OnStatusListener() {
            @Override
            public void onStatus(int what, int arg1, int arg2, String extra) {
                events.add(what);
            }
        });
        // As the fragments do.
        streamer = new KSYStreamer(RuntimeEnvironment.getApplication());
        streamer.setConfig(new KSYStreamerConfig.Builder().setmUrl(url(sink.getPort())).setFrameRate(15)
                .setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE).setDefaultFront(true).build());
        streamer.setDisplayPreview(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, next());
    }

    @After
    public void tearDown() {
        streamer.onDestroy();
        sink.close();
        System.clearProperty("ksy.mic.file");
    }

    static String url(int port) {
        return "rtmp://127.0.0.1:" + port + "/live/room";
    }

    int next() throws InterruptedException {
        // Waits up to 10 seconds; a null means that no status arrived, and the test fails here
        // instead of blocking.
        Integer what = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(what);
        return what;
    }

    static Object field(Object o, String name) throws Exception {
        // Walks from the runtime class up through its superclasses to reach a private field; the
        // name must exist somewhere in that chain, as the loop has no other exit.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    @Test
    public void pushesTheMicrophoneToTheSinkWithTheTimeWatermark() throws Exception {
        assertTrue(streamer.startStream());
        // A second start while the first is running must return false.
        assertFalse(streamer.startStream());
        assertEquals(0, next());
        streamer.showWaterMarkTime(0.1f, 0.1f, 0.3f, 0xffffffff, 1f);
        Thread.sleep(1500);
        // The timer task recycles its bitmap; the recorder's overlay keeps a copy.
        Object chain = field(((KSYHardwareStreamer) streamer.ksyStreamer).mRecorder, "filterChain");
        Bitmap time = (Bitmap) field(field(chain, "time"), "bitmap");
        assertFalse(time.isRecycled());
        assertTrue(streamer.getUploadedKBytes() > 0);

        assertTrue(streamer.stopStream());
        // Polls for up to 10 s (100 × 100 ms) until the sink has no open connection, so the FLV
        // file is complete before it is read.
        for (int i = 0; i < 100 && sink.getOpenConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, sink.getOpenConnections());
        byte[] flv = Files.readAllBytes(sink.getFiles().get(0).toPath());
        int audioTags = 0;
        // FLV tags start after the 9-byte header and the 4-byte first previous-tag size (13). Each
        // tag is an 11-byte header, size bytes of data and a 4-byte trailer, hence the step of 15
        // + size; the size is big-endian in header bytes 1 to 3.
        for (int p = 13, size; p + 13 < flv.length; p += 15 + size) {
            size = (flv[p + 1] & 255) << 16 | (flv[p + 2] & 255) << 8 | flv[p + 3] & 255;
            if (flv[p] == 8) {
                // Type 8 is audio: the upper four bits of its first data byte are the sound
                // format, where 3 is linear PCM, little-endian, and the next two bytes are the
                // first sample, which must be the file's 1000.
                assertEquals(3, (flv[p + 11] & 255) >> 4);
                assertEquals(1000, flv[p + 12] & 255 | flv[p + 13] << 8);
                audioTags++;
            }
        }
        assertTrue(audioTags > 10);
    }

    @Test
    public void anUnknownHostOrAClosedPortStopsTheStream() throws Exception {
        KSYHardwareStreamer hardware = (KSYHardwareStreamer) streamer.ksyStreamer;
        streamer.updateUrl("rtmp://nohost.example/live/room");
        assertTrue(streamer.startStream());
        // The unknown host must report -1009 and, 1.1 s later, leave the recorder stopped.
        assertEquals(-1009, next());
        Thread.sleep(1100);
        assertFalse(hardware.mRecording);

        // Binding port 0 on loopback takes a free port, and closing it leaves nothing listening
        // there; the stream must then report -1006 and upload nothing.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        streamer.updateUrl(url(closed.getLocalPort()));
        assertTrue(streamer.startStream());
        assertEquals(-1006, next());
        Thread.sleep(500);
        assertFalse(hardware.mRecording);
        assertEquals(0, streamer.getUploadedKBytes());
    }
}
