package com.ralviria.recordlib.service.util.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts little-endian PCM blocks from one format to another: the input's channels are mixed
 * down to one, resampled by linear interpolation (carried across blocks, so a stream of blocks
 * joins without seams) and written to each output channel, interleaved.
 */
public class AudioResample {

    /**
     * Sample rate, channel count and sample format, numbered as the player numbers them:
     * 1 16-bit, 3 float, 6 16-bit planar, 8 float planar.
     */
    public static class AFormat {
        final int sampleRate;
        final int channels;
        final int sampleFmt;

        public AFormat(int sampleRate, int channels, int sampleFmt) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.sampleFmt = sampleFmt;
        }

        boolean isFloat() {
            return sampleFmt == 3 || sampleFmt == 8;
        }

        boolean isPlanar() {
            return sampleFmt >= 5;
        }
    }

    private final AFormat in;
    private final AFormat out;
    // Input frames per output frame.
    private final double step;
    // Where the next output frame falls, in input frames from the start of the next block; from
    // -1 up to 0 it lies between the last block's final frame (last) and the next block's first.
    private double pos;
    private float last;

    public AudioResample(AFormat in, AFormat out) {
        this.in = in;
        this.out = out;
        this.step = (double) in.sampleRate / out.sampleRate;
    }

    /**
     * Converts the buffer's remaining bytes; null when no output frame comes of them.
     */
    public ByteBuffer convert(ByteBuffer buffer) {
        ByteBuffer src = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int bytes = in.isFloat() ? 4 : 2;
        int frames = src.remaining() / (bytes * in.channels);
        float[] mono = new float[frames];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < in.channels; c++) {
                int index = in.isPlanar() ? c * frames + f : f * in.channels + c;
                int at = src.position() + index * bytes;
                mono[f] += (in.isFloat() ? src.getFloat(at) : src.getShort(at) / 32768f) / in.channels;
            }
        }
        float[] resampled = resample(mono, frames);
        if (resampled.length == 0) {
            return null;
        }
        ByteBuffer dst = ByteBuffer.allocate(resampled.length * out.channels * (out.isFloat() ? 4 : 2))
                .order(ByteOrder.LITTLE_ENDIAN);
        for (float v : resampled) {
            for (int c = 0; c < out.channels; c++) {
                if (out.isFloat()) {
                    dst.putFloat(v);
                } else {
                    dst.putShort(AudioUtils.clip(v * 32768f));
                }
            }
        }
        dst.flip();
        return dst;
    }

    private float[] resample(float[] src, int n) {
        int count = Math.max(0, (int) Math.ceil((n - 1 - pos) / step));
        float[] dst = new float[count];
        for (int k = 0; k < count; k++) {
            double p = pos + k * step;
            int i = (int) Math.floor(p);
            float a = i < 0 ? last : src[i];
            dst[k] = a + (src[i + 1] - a) * (float) (p - i);
        }
        if (n > 0) {
            pos += count * step - n;
            last = src[n - 1];
        }
        return dst;
    }

    /**
     * Plain Java state only: nothing to free.
     */
    public void release() {
    }
}
