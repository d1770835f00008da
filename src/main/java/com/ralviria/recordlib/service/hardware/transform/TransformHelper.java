package com.ralviria.recordlib.service.hardware.transform;

import android.opengl.Matrix;

import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

/**
 * Turns a SurfaceTexture's texture matrix into one that shows the camera picture upright: rotated
 * by CameraSharedData.displayOrientationForCamera and, for the front camera, mirrored as a
 * mirror would show it. Used on the GL thread.
 */
public class TransformHelper {
    private final float[] adjust = new float[16];
    private final float[] result = new float[16];

    public void init() {
        Matrix.setIdentityM(adjust, 0);
        Matrix.setIdentityM(result, 0);
    }

    /**
     * The returned array is reused by the next call.
     */
    public float[] transform(float[] textureMatrix) {
        Matrix.setIdentityM(adjust, 0);
        Matrix.translateM(adjust, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(adjust, 0, CameraSharedData.displayOrientationForCamera, 0f, 0f, 1f);
        if (CameraSharedData.isFrontCamera) {
            Matrix.scaleM(adjust, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(adjust, 0, -0.5f, -0.5f, 0f);
        Matrix.multiplyMM(result, 0, textureMatrix, 0, adjust, 0);
        return result;
    }
}
