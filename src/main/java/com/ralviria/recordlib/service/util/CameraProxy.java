package com.ralviria.recordlib.service.util;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import java.io.IOException;
import java.util.List;

/**
 * Owns the android.hardware.Camera: opens the front or back one, previews into a SurfaceTexture,
 * switches, drives the torch and focus, and hands NV21 preview frames to a listener. What it
 * opens is written to CameraSharedData.
 */
public class CameraProxy implements Camera.PreviewCallback {
    private static final String TAG = "CameraProxy";

    private Camera camera;
    private boolean front;
    private SurfaceTexture previewTexture;
    private OnPreviewFrameListener previewFrameListener;
    private volatile boolean focusing;

    public CameraProxy(KSYStreamerConfig config) {
        front = config.getDefaultFront();
    }

    public Camera getCamera() {
        return camera;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        previewFrameListener = listener;
    }

    /**
     * Opens the config's camera, or the other one after a switch; false when none opens. The
     * preview size is the supported one closest in area to CameraSharedData's target size.
     */
    public synchronized boolean open() {
        if (camera != null) {
            return true;
        }
        int id = findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (id < 0) {
            return false;
        }
        try {
            camera = Camera.open(id);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);

            CameraSharedData.cameraId = id;
            CameraSharedData.isFrontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            CameraSharedData.previewWidth = size.width;
            CameraSharedData.previewHeight = size.height;
            CameraSharedData.previewDegrees = info.orientation;
            int degrees = CameraSharedData.activityOrientation;
            CameraSharedData.displayOrientationForCamera = CameraSharedData.isFrontCamera
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;

            // Two NV21 buffers circulate between the camera and onPreviewFrame.
            camera.setPreviewCallbackWithBuffer(this);
            for (int i = 0; i < 2; i++) {
                camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + id + " failed", e);
            release();
            return false;
        }
    }

    private static int findCamera(int facing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // A device with one camera opens that one.
        return count > 0 ? 0 : -1;
    }

    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        long target = (long) CameraSharedData.targetWidth * CameraSharedData.targetHeight;
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs((long) size.width * size.height - target) < Math.abs((long) best.width * best.height - target)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Previews into the texture; a switch previews the new camera into the same texture.
     */
    public synchronized boolean startPreview(SurfaceTexture texture) {
        previewTexture = texture;
        if (camera == null) {
            return false;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewTexture failed", e);
            return false;
        }
        camera.startPreview();
        return true;
    }

    public synchronized void release() {
        focusing = false;
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Closes this camera and opens the one facing the other way, previewing again if this one
     * was.
     */
    public synchronized boolean switchCamera() {
        SurfaceTexture texture = previewTexture;
        release();
        front = !front;
        return open() && (texture == null || startPreview(texture));
    }

    public synchronized boolean isTorchSupported() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Turns the torch on or off; false when this camera has none.
     */
    public synchronized boolean toggleTorch(boolean on) {
        if (!isTorchSupported()) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
        return true;
    }

    /**
     * Starts a focus unless one runs; the callback ends it with onFocusFinished.
     */
    public synchronized boolean autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null || focusing) {
            return false;
        }
        focusing = true;
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            // The camera refuses to focus while it is not previewing.
            focusing = false;
            return false;
        }
        return true;
    }

    public void onFocusFinished() {
        focusing = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        OnPreviewFrameListener listener = previewFrameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, CameraSharedData.previewWidth, CameraSharedData.previewHeight);
        }
        cam.addCallbackBuffer(data);
    }
}
