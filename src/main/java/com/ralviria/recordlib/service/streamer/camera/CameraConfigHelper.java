package com.ralviria.recordlib.service.streamer.camera;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;

/**
 * Puts the config's camera settings into CameraSharedData and reads the screen rotation.
 */
public class CameraConfigHelper {

    /**
     * Short side of the preview per video resolution (0 to 3), in the camera's landscape frame.
     */
    private static final int[] SHORT_SIDES = {360, 480, 540, 720};

    /**
     * The target size the camera's preview size is chosen by: 16:9 with the resolution's short
     * side.
     */
    public static void setConfig(KSYStreamerConfig config) {
        int resolution = Math.max(0, Math.min(config.getVideoResolution(), SHORT_SIDES.length - 1));
        CameraSharedData.targetHeight = SHORT_SIDES[resolution];
        CameraSharedData.targetWidth = SHORT_SIDES[resolution] * 16 / 9;
    }

    /**
     * The screen's rotation from its natural orientation, in degrees (0, 90, 180 or 270).
     */
    public static int getActivityOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
