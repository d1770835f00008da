/*
 * Keeps camera, preview and display sizes and orientations in static fields, so every part of the
 * streamer reads and writes one shared set of values; printInfo formats most of them into one
 * string for logging.
 */
package com.ralviria.recordlib.service.streamer.camera;

import java.io.Serializable;

/**
 * Camera and display state shared across the streamer.
 */
public class CameraSharedData implements Serializable {

    /**
     * Only instance state is serialised, and every value here is a static field.
     */
    private static final long serialVersionUID = 7690469988409615501L;

    /**
     * Copied into the renderer's target size when it is initialised; later changes are not seen
     * there.
     */
    public static int targetWidth = 480;
    public static int targetHeight = 480;

    public static int actualWidth = 180;
    public static int actualHeight = 320;

    public static boolean isFrontCamera = false;

    public static int activityOrientation = 0;
    public static int displayOrientationForCamera = 0;
    public static int previewWidth;
    public static int previewHeight;
    public static int previewDegrees;
    public static int cameraId;

    /**
     * Written from the GL surface size in onSurfaceChanged and used as the filter output size.
     */
    public static int displayWidth;
    public static int displayHeight;

    public static String printInfo() {
        return "CameraSharedData{" +
                "activityOrientation=" + activityOrientation +
                ", previewWidth=" + previewWidth +
                ", previewHeight=" + previewHeight +
                ", previewDegrees=" + previewDegrees +
                ", cameraId=" + cameraId +
                ", displayWidth=" + displayWidth +
                ", displayHeight=" + displayHeight +
                ", isFrontCamera=" + isFrontCamera +
                ", displayOrientationForCamera=" + displayOrientationForCamera +
                '}';
    }
}
