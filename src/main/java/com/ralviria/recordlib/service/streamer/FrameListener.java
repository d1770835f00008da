package com.ralviria.recordlib.service.streamer;

/**
 * Told by the preview renderer, on its GL thread, about the surface and each frame.
 */
public interface FrameListener {

    /**
     * Gets the camera texture and the display size; returns the texture to show, or the given
     * one to show the camera picture as it is.
     */
    int onDrawFrame(int textureId, int width, int height);

    void onSizeChanged(int width, int height);

    void onSurfaceCreated();

    void onRelease();
}
