package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * The built-in camera filter: type 0 shows the camera as it is, any other type smooths the skin
 * (each pixel mixed with the average of its neighbours, less where edges are).
 */
public class CameraFilter extends KSYImageFilter {
    private static final String BEAUTY_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform vec2 uStep;\n"
            + "void main() {\n"
            + "    vec4 color = texture2D(uTexture, vTexCoord);\n"
            + "    vec4 sum = vec4(0.0);\n"
            + "    for (int x = -2; x <= 2; x++) {\n"
            + "        for (int y = -2; y <= 2; y++) {\n"
            + "            sum += texture2D(uTexture, vTexCoord + vec2(float(x), float(y)) * uStep);\n"
            + "        }\n"
            + "    }\n"
            + "    vec4 blur = sum / 25.0;\n"
            + "    float edge = clamp(length(color.rgb - blur.rgb) * 4.0, 0.0, 1.0);\n"
            + "    gl_FragColor = mix(blur, color, edge);\n"
            + "}\n";

    private final boolean smooth;

    public CameraFilter(int type) {
        super(type == 0 ? COPY_SHADER : BEAUTY_SHADER);
        smooth = type != 0;
    }

    /**
     * The shader's smoothing on the frame's luma, the edges clamped as the texture's are.
     */
    @Override
    public void draw(byte[] nv21, int width, int height) {
        if (!smooth) {
            return;
        }
        int[] rowSums = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int k = -2; k <= 2; k++) {
                    rowSums[y * width + x] += nv21[y * width + Math.min(Math.max(x + k, 0), width - 1)] & 255;
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                for (int k = -2; k <= 2; k++) {
                    sum += rowSums[Math.min(Math.max(y + k, 0), height - 1) * width + x];
                }
                int blur = sum / 25;
                int color = nv21[y * width + x] & 255;
                int edge = Math.min(Math.abs(color - blur) * 4, 255);
                nv21[y * width + x] = (byte) (blur + (color - blur) * edge / 255);
            }
        }
    }

    @Override
    protected void onDraw(int program) {
        // One output pixel apart; unused by the copy shader.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"),
                1f / Math.max(outputWidth, 1), 1f / Math.max(outputHeight, 1));
    }
}
