package com.ralviria.recordlib.service.util.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handle-based mono reverb (Schroeder: four feedback combs in parallel, then two all-passes). A
 * handle keeps its delay lines, so a stream of blocks through one handle keeps its tail. The level
 * (percent) is how much of the reverberated sound is added to the dry one: 0, the default, leaves
 * the sound as it is.
 */
public class ReverbUtils {
    private static final float[] DELAYS_MS = {29.7f, 37.1f, 41.1f, 43.7f, 5.0f, 1.7f};
    private static final float COMB_FEEDBACK = 0.84f;
    private static final float ALLPASS_GAIN = 0.7f;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Reverb> reverbs = new ConcurrentHashMap<>();

    private static class Reverb {
        final float[][] lines = new float[DELAYS_MS.length][];
        final int[] pos = new int[DELAYS_MS.length];
        int level;

        Reverb(int rate) {
            for (int i = 0; i < lines.length; i++) {
                lines[i] = new float[Math.max(1, (int) (DELAYS_MS[i] * rate / 1000))];
            }
        }

        // Reads the line's oldest value, writes the new one in its place.
        float swap(int line, float value) {
            float[] d = lines[line];
            float old = d[pos[line]];
            d[pos[line]] = value;
            pos[line] = (pos[line] + 1) % d.length;
            return old;
        }
    }

    public static long create(int sampleRate) {
        long handle = nextHandle.getAndIncrement();
        reverbs.put(handle, new Reverb(sampleRate));
        return handle;
    }

    public static void setLevel(long handle, int level) {
        Reverb reverb = reverbs.get(handle);
        if (reverb != null) {
            reverb.level = level;
        }
    }

    /**
     * Processes the first len samples in place and returns the array.
     */
    public static short[] process(long handle, short[] data, int len) {
        Reverb r = reverbs.get(handle);
        if (r == null) {
            return data;
        }
        for (int i = 0; i < len; i++) {
            float x = data[i];
            float y = 0;
            for (int c = 0; c < 4; c++) {
                float delayed = r.lines[c][r.pos[c]];
                y += r.swap(c, x + delayed * COMB_FEEDBACK) / 4;
            }
            for (int a = 4; a < 6; a++) {
                float delayed = r.lines[a][r.pos[a]];
                float out = delayed - ALLPASS_GAIN * y;
                r.swap(a, y + ALLPASS_GAIN * out);
                y = out;
            }
            data[i] = AudioUtils.clip(x + y * r.level / 100f);
        }
        return data;
    }

    public static void delete(long handle) {
        reverbs.remove(handle);
    }
}
