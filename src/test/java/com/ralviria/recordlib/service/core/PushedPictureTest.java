/*
 * Robolectric test that the beauty filter, camera mirroring, the logo watermark and the PIP bitmap
 * reach what the sink receives, once for each encode method. The shared body streams from a front
 * camera and pushes a synthetic picture twice, first with the filter and overlays on and then with
 * them off, decoding each frame from the sink's FLV as Screen Video. The plain frame must match
 * the mirrored camera picture pixel for pixel; the filtered one must show the overlay rectangles
 * and less horizontal variation.
 */
package com.ralviria.recordlib.service.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.Inflater;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.sink.PublishSink;

/** The beauty filter, the mirror and the overlays reach the pushed video on both encode methods. */
@RunWith(RobolectricTestRunner.class)
public class PushedPictureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    PublishSink sink;
    KSYStreamer streamer;
    int w, h;

    @After
    public void tearDown() {
        streamer.stopStream();
        streamer.onDestroy();
        sink.close();
    }

    @Test
    public void hardwarePathPushesTheFilteredPictureWithItsOverlays() throws Exception {
        pushesTheFilteredPictureWithItsOverlays(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
    }

    @Test
    public void softwarePathPushesTheFilteredPictureWithItsOverlays() throws Exception {
        pushesTheFilteredPictureWithItsOverlays(KSYStreamerConfig.ENCODE_METHOD.SOFTWARE);
    }

    void pushesTheFilteredPictureWithItsOverlays(KSYStreamerConfig.ENCODE_METHOD method) throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        sink = PublishSink.start(0, tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        streamer = new KSYStreamer(app);
        streamer.setConfig(new KSYStreamerConfig.Builder().setmUrl("rtmp://127.0.0.1:" + sink.getPort() + "/live/room")
                .setFrameRate(15).setDefaultFront(true).setEncodeMethod(method).build());
        streamer.setDisplayPreview(new GLSurfaceView(app));
        shadowOf(Looper.getMainLooper()).idle();
        streamer.startStream();
        for (int i = 0; i < 100 && !streamer.isStreaming; i++) {
            Thread.sleep(100);
        }
        // Grey, dark on the left and light on the right, with a fine checker of +-10 over it.
        w = CameraSharedData.previewWidth;
        h = CameraSharedData.previewHeight;
        byte[] camera = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(camera, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            // Only luma is set: columns left of w/2 get 70 and the others 170, plus (x + y) % 2 ×
            // 20 - 10, so neighbours alternate ±10; row 0 on the left reads 60, 80, 60.
            camera[i] = (byte) ((i % w < w / 2 ? 70 : 170) + (i % w + i / w) % 2 * 20 - 10);
        }
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        File logo = tmp.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        streamer.setEnableCameraMirror(true);
        streamer.setBeautyFilter(19);
        streamer.showWaterMarkLogo(logo.getPath(), 0.5f, 0.125f, 0.25f, 0.25f, 1f);
        streamer.showPipBitmap(red, 0.125f, 0.5f, 0.25f, 0.25f);
        int[] shown = push(camera);
        streamer.setBeautyFilter(0);
        streamer.hideWaterMarkLogo();
        streamer.hidePipBitmap();
        int[] plain = push(camera);

        // Without filter and overlays, the camera's picture mirrored, pixel for pixel.
        for (int i = 0; i < w * h; i++) {
            // The frame is mirrored, so pixel (x, y) takes camera column w - 1 - x of the same
            // row; multiplying the luma by 0x10101 repeats it into red, green and blue.
            int y = camera[i / w * w + w - 1 - i % w] & 255;
            assertEquals(y * 0x10101, plain[i]);
        }
        // Logo white and the PIP red in their rectangles; elsewhere grey, and smoother than the camera.
        int energy = 0, plainEnergy = 0;
        for (int i = 0; i < w * h; i++) {
            // Multiplying by 8 keeps the fractions whole. The logo at left 0.5, top 0.125 and size
            // 0.25 covers x from 4w to 6w and y from h to 3h in these units; the PIP at 0.125, 0.5
            // covers x from w to 3w and y from 4h to 6h.
            int x = i % w * 8, y = i / w * 8;
            if (x >= 4 * w && x < 6 * w && y >= h && y < 3 * h) {
                assertEquals(0xffffff, shown[i]);
            } else if (x >= w && x < 3 * w && y >= 4 * h && y < 6 * h) {
                // Red above 250, and green × 256 + blue below 0x0505, keeps green and blue near
                // zero.
                assertTrue(shown[i] >> 16 > 250 && (shown[i] & 0xffff) < 0x0505);
            } else {
                assertEquals((shown[i] & 255) * 0x10101, shown[i]);
                // Skipping column 0 makes shown[i - 1] the left neighbour in the same row.
                if (x > 0) {
                    energy += Math.abs((shown[i] & 255) - (shown[i - 1] & 255));
                    plainEnergy += Math.abs((plain[i] & 255) - (plain[i - 1] & 255));
                }
            }
        }
        // The checker gives the plain picture about 20 per neighbouring pair; the filtered picture
        // must sum to less than a third of that.
        assertTrue(energy * 3 < plainEnergy);
    }

    /** Hands the camera picture to the streamer until a frame arrives; returns it as RGB, top row first. */
    int[] push(byte[] camera) throws Exception {
        int before = lastVideoTag();
        Camera device = streamer.getCameraProxy().getCamera();
        // Feeds the picture every 100 ms for up to 10 s until a new, whole video tag appears.
        for (int i = 0; i < 100 && lastVideoTag() == before; i++) {
            shadowOf(device).invokePreviewCallback(camera);
            Thread.sleep(100);
        }
        byte[] flv = Files.readAllBytes(sink.getFiles().get(0).toPath());
        // The blocks begin 16 bytes past the tag start: 11 bytes of tag header, 1 of frame type
        // and codec, and the 4-byte Screen Video header of block and image sizes.
        int p = lastVideoTag() + 16;
        // Fails when no new tag arrived, including when there was none at all and lastVideoTag
        // stays -1.
        assertTrue(p > before + 16);
        // Screen Video: zlib blocks of 64x64 BGR from the bottom left, rows bottom to top.
        int[] rgb = new int[w * h];
        byte[] block = new byte[64 * 64 * 3];
        for (int y0 = 0; y0 < h; y0 += 64) {
            for (int x0 = 0; x0 < w; x0 += 64) {
                // Each block is a 2-byte big-endian length followed by that many zlib bytes.
                int size = (flv[p] & 255) << 8 | flv[p + 1] & 255;
                Inflater inflater = new Inflater();
                inflater.setInput(flv, p + 2, size);
                inflater.inflate(block);
                p += 2 + size;
                int n = 0;
                // Blocks at the right and top edges are cut to the picture, and n packs their
                // pixels without padding.
                for (int y = y0; y < Math.min(y0 + 64, h); y++) {
                    for (int x = x0; x < Math.min(x0 + 64, w); x++, n += 3) {
                        // Block row y counts from the bottom, so it lands in row h - 1 - y; the
                        // bytes are blue, green, red.
                        rgb[(h - 1 - y) * w + x] = (block[n + 2] & 255) << 16 | (block[n + 1] & 255) << 8 | block[n] & 255;
                    }
                }
            }
        }
        return rgb;
    }

    /** Where the last whole video tag of the stream starts. */
    int lastVideoTag() throws Exception {
        byte[] flv = Files.readAllBytes(sink.getFiles().get(0).toPath());
        int last = -1;
        for (int p = 13, size; p + 15 <= flv.length; p += 15 + size) {
            size = (flv[p + 1] & 255) << 16 | (flv[p + 2] & 255) << 8 | flv[p + 3] & 255;
            // Type 9 is video; a tag counts only if its data and trailer, 15 + size bytes from p,
            // are all in the file, and -1 is returned when none is.
            if (flv[p] == 9 && p + 15 + size <= flv.length) {
                last = p;
            }
        }
        return last;
    }
}
