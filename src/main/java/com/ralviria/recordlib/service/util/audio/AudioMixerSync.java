package com.ralviria.recordlib.service.util.audio;

import java.util.ArrayDeque;

/**
 * Queue between a PCM producer (music or PIP player, call) and the capture loop that mixes it in.
 * get(len) answers only with whole blocks of len samples. At most one second of samples is held:
 * past that the oldest blocks are dropped, so what is mixed stays close to live.
 */
public class AudioMixerSync {
    private final int maxSamples;
    private final ArrayDeque<short[]> blocks = new ArrayDeque<>();
    // Samples of the head block already handed out.
    private int headOffset;
    private int count;

    public AudioMixerSync(int sampleRate) {
        this.maxSamples = sampleRate;
    }

    public synchronized void put(short[] pcm) {
        blocks.add(pcm);
        count += pcm.length;
        while (count > maxSamples && blocks.size() > 1) {
            count -= blocks.poll().length - headOffset;
            headOffset = 0;
        }
    }

    /**
     * Exactly len samples, or null while fewer are queued.
     */
    public synchronized short[] get(int len) {
        if (count < len) {
            return null;
        }
        short[] out = new short[len];
        int filled = 0;
        while (filled < len) {
            short[] head = blocks.peek();
            int n = Math.min(len - filled, head.length - headOffset);
            System.arraycopy(head, headOffset, out, filled, n);
            filled += n;
            headOffset += n;
            if (headOffset == head.length) {
                blocks.poll();
                headOffset = 0;
            }
        }
        count -= len;
        return out;
    }

    public synchronized void flush() {
        blocks.clear();
        headOffset = 0;
        count = 0;
    }
}
