package com.ralviria.recordlib.service.streamer.preview;

import android.opengl.GLES11Ext;

import com.ralviria.recordlib.service.hardware.filter.GLFilterUtils;

/**
 * Textures the preview renderer draws from.
 */
public class TextureUtils {

    /**
     * The external OES texture a camera SurfaceTexture fills. GL thread.
     */
    public static int createTexture() {
        return GLFilterUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
