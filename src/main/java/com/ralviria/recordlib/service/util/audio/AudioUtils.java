package com.ralviria.recordlib.service.util.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM helpers: 16-bit little-endian samples throughout.
 */
public class AudioUtils {
    private static final int DEFAULT_SAMPLE_RATE = 44100;
    // Bytes per capture read: 1024 mono 16-bit samples, one AAC frame.
    private static final int DEFAULT_BUFFER_MIN_SIZE = 2048;

    /**
     * Mixes the first len samples of b into a, each side scaled by its volume, clipped to the
     * 16-bit range. a is changed in place and returned.
     */
    public static short[] mixVoice(short[] a, short[] b, float aVolume, float bVolume, int len) {
        for (int i = 0; i < len; i++) {
            a[i] = clip(a[i] * aVolume + b[i] * bVolume);
        }
        return a;
    }

    public static short clip(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int) value));
    }

    /**
     * Reads len samples from the buffer's position on; the buffer itself is left as it was.
     */
    public static short[] byteToShortArray(ByteBuffer buffer, int len) {
        short[] samples = new short[len];
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    public static short[] byteToShortArray(byte[] data, int len) {
        return byteToShortArray(ByteBuffer.wrap(data), len);
    }

    public static int getDefaultSampleRate() {
        return DEFAULT_SAMPLE_RATE;
    }

    public static int getDefaultBufferMinSize() {
        return DEFAULT_BUFFER_MIN_SIZE;
    }
}
