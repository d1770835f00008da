/*
 * Checks CameraProxy on two shadow cameras, front at id 0 and back at id 1. It opens the back one
 * as the config asks, reads and sets the torch, and passes preview frames along with the shared
 * preview size. It then switches to the front camera, which updates CameraSharedData.
 */
package com.ralviria.recordlib.service.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraProxyTest {
    /**
     * Registers a shadow camera with the given facing and a sensor orientation of 90.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void switchesFacingReadsTorchAndPassesFrames() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Flash modes are set on the back camera's parameters before the proxy opens it; only that
        // camera gets them, so the front one reports no torch.
        Camera back = Camera.open(1);
        shadowOf(back.getParameters()).setSupportedFlashModes("off", "torch");
        back.release();

        // setDefaultFront(false) makes open pick the back camera, id 1.
        CameraProxy proxy = new CameraProxy(new KSYStreamerConfig.Builder().setDefaultFront(false).build());
        assertTrue(proxy.open());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(CameraSharedData.isFrontCamera);
        assertTrue(proxy.isTorchSupported());
        assertTrue(proxy.toggleTorch(true));
        assertEquals("torch", proxy.getCamera().getParameters().getFlashMode());

        final int[] got = new int[2];
        proxy.setOnPreviewFrameListener(new OnPreviewFrameListener() {
            public void onPreviewFrame(byte[] data, int w, int h) { got[0] = w; got[1] = h; }
        });
        // A one-byte frame is enough, since the listener receives the CameraSharedData preview
        // size, not anything from the data.
        shadowOf(proxy.getCamera()).invokePreviewCallback(new byte[1]);
        assertArrayEquals(new int[]{CameraSharedData.previewWidth, CameraSharedData.previewHeight}, got);

        assertTrue(proxy.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraSharedData.isFrontCamera);
        // The front camera, with sensor orientation 90, leaves 270 in displayOrientationForCamera.
        assertEquals(270, CameraSharedData.displayOrientationForCamera);
        assertFalse(proxy.isTorchSupported());
        assertFalse(proxy.toggleTorch(true));
    }
}
