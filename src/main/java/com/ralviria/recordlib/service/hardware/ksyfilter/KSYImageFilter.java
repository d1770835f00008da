package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.filter.GLFilterUtils;

import java.nio.FloatBuffer;

/**
 * Draws an external OES texture (the camera's) over the output through a fragment shader; this
 * one copies it. Subclasses give another shader and set its uniforms in onDraw. The program is
 * built on the first draw, so a filter may be made on any thread; draw and release run on the
 * GL thread.
 */
public class KSYImageFilter {
    protected static final String COPY_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    private final String fragmentShader;
    private final FloatBuffer positions = GLFilterUtils.floatBuffer(GLFilterUtils.FULL_QUAD);
    private final FloatBuffer texCoords = GLFilterUtils.floatBuffer(GLFilterUtils.FULL_TEX);
    protected int program;
    protected int outputWidth;
    protected int outputHeight;

    public KSYImageFilter() {
        this(COPY_SHADER);
    }

    protected KSYImageFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void draw(int textureId, float[] texMatrix) {
        if (program == 0) {
            program = GLFilterUtils.createProgram(fragmentShader);
        }
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        GLES20.glUseProgram(program);
        onDraw(program);
        GLFilterUtils.drawQuad(program, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, texMatrix, positions, texCoords);
    }

    /**
     * What draw does, on the CPU, for the pushed stream: filters an NV21 frame in place. This one
     * copies, so the frame stays as it is; a subclass does what its shader does.
     */
    public void draw(byte[] nv21, int width, int height) {
    }

    /**
     * Sets the shader's own uniforms; the program is in use.
     */
    protected void onDraw(int program) {
    }

    /**
     * Frees the program; the next draw builds it again.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
