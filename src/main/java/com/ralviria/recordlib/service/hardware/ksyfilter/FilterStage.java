package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.ralviria.recordlib.service.hardware.filter.GLFilterUtils;

import java.nio.FloatBuffer;

/**
 * One overlay: a bitmap drawn with an alpha into a rectangle given as ratios of the output
 * (left, top, width, height from the top-left corner). A height of 0 or less follows the
 * bitmap's aspect. Setters copy the bitmap and may run on any thread; init, draw and release
 * run on the GL thread.
 */
public class FilterStage {
    private static final String OVERLAY_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord) * uAlpha;\n"
            + "}\n";
    private static final float[] IDENTITY = new float[16];
    // Bitmap rows run top down: the quad's bottom corners take the texture's last row.
    private static final float[] BITMAP_TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final FloatBuffer texCoords = GLFilterUtils.floatBuffer(BITMAP_TEX);
    private final float[] corners = new float[8];
    private final FloatBuffer positions = GLFilterUtils.floatBuffer(corners);
    private final int[] viewport = new int[4];
    private Bitmap bitmap;
    private int[] pixels;
    private boolean uploaded;
    private int textureId;
    private int program;
    protected float left;
    protected float top;
    protected float width;
    protected float height;
    private float alpha = 1f;

    public synchronized void set(Bitmap bmp, float x, float y, float w, float h, float a) {
        setBitmap(bmp);
        left = x;
        top = y;
        width = w;
        height = h;
        alpha = a;
    }

    /**
     * A copy of the bitmap is drawn from the next frame; null hides the overlay.
     */
    public synchronized void setBitmap(Bitmap bmp) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, false);
        uploaded = false;
        if (bitmap != null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * For a new GL context: the texture and program are made again on the next draw.
     */
    public synchronized void init() {
        textureId = 0;
        program = 0;
        uploaded = false;
    }

    public synchronized void draw() {
        if (bitmap == null) {
            return;
        }
        if (program == 0) {
            program = GLFilterUtils.createProgram(OVERLAY_SHADER);
        }
        if (textureId == 0) {
            textureId = GLFilterUtils.createTexture(GLES20.GL_TEXTURE_2D);
        }
        if (!uploaded) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            uploaded = true;
        }
        float h = height;
        if (h <= 0) {
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            h = width * bitmap.getHeight() / bitmap.getWidth() * viewport[2] / Math.max(viewport[3], 1);
        }
        float l = -1f + 2f * left;
        float r = l + 2f * width;
        float t = 1f - 2f * top;
        float b = t - 2f * h;
        corners[0] = l; corners[1] = b;
        corners[2] = r; corners[3] = b;
        corners[4] = l; corners[5] = t;
        corners[6] = r; corners[7] = t;
        positions.put(corners).position(0);
        GLES20.glUseProgram(program);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLFilterUtils.drawQuad(program, GLES20.GL_TEXTURE_2D, textureId, IDENTITY,
                positions, texCoords);
    }

    /**
     * What draw does, on the CPU, for the pushed stream: the bitmap, scaled to its rectangle, is
     * blended with its alpha into an NV21 frame (full-range BT.601, as the camera gives it).
     */
    public synchronized void draw(byte[] nv21, int w, int h) {
        if (bitmap == null) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int x0 = Math.round(left * w);
        int y0 = Math.round(top * h);
        int rw = Math.max(Math.round(width * w), 1);
        int rh = Math.max(height > 0 ? Math.round(height * h) : rw * bh / bw, 1);
        for (int y = Math.max(y0, 0); y < Math.min(y0 + rh, h); y++) {
            for (int x = Math.max(x0, 0); x < Math.min(x0 + rw, w); x++) {
                int argb = pixels[(y - y0) * bh / rh * bw + (x - x0) * bw / rw];
                int a = Math.round((argb >>> 24) * alpha);
                int r = argb >> 16 & 255;
                int g = argb >> 8 & 255;
                int b = argb & 255;
                blend(nv21, y * w + x, (77 * r + 150 * g + 29 * b) >> 8, a);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int vu = w * h + y / 2 * w + x;
                    blend(nv21, vu, ((128 * r - 107 * g - 21 * b) >> 8) + 128, a);
                    blend(nv21, vu + 1, ((-43 * r - 85 * g + 128 * b) >> 8) + 128, a);
                }
            }
        }
    }

    private static void blend(byte[] frame, int i, int value, int alpha) {
        frame[i] = (byte) (((frame[i] & 255) * (255 - alpha) + value * alpha) / 255);
    }

    public synchronized void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        setBitmap(null);
        init();
    }
}
