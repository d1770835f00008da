package com.ralviria.recordlib.service.util.audio;

import java.util.Arrays;

/**
 * Voice effect: pitch (semitones), speed (pitch and tempo together) and tempo (duration alone).
 * Granular overlap-add: Hann-windowed grains of 40 ms are read at the pitch factor
 * speed * 2^(semitones / 12) and laid every half grain, while the read position moves on by
 * tempo * speed half grains of input. The output starts with one grain of silence, so at speed and
 * tempo 1 each getData has as many samples as the putData before it.
 */
public class AudioEffect {
    private final int rate;
    private volatile float pitchSemiTones;
    private volatile float speed = 1.0f;
    private volatile float tempo = 1.0f;
    private int grain;
    private float[] window;
    private float[] overlap;
    private float[] input;
    private int inputLen;
    private double readPos;
    private short[] output;
    private int outputLen;

    /**
     * @param mode not read: this effect has one way of working
     */
    public AudioEffect(int mode, int rate) {
        this.rate = rate;
    }

    public void create() {
        grain = rate / 25 & ~1;
        window = new float[grain];
        for (int i = 0; i < grain; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / grain));
        }
        overlap = new float[grain / 2];
        input = new float[grain * 4];
        inputLen = 0;
        readPos = 0;
        output = new short[grain * 4];
        outputLen = grain;
    }

    public void setPitchSemiTones(float semiTones) {
        this.pitchSemiTones = semiTones;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public synchronized void putData(short[] data, int len) {
        if (inputLen + len > input.length) {
            input = Arrays.copyOf(input, (inputLen + len) * 2);
        }
        for (int i = 0; i < len; i++) {
            input[inputLen++] = data[i];
        }
        int hop = grain / 2;
        double factor = speed * Math.pow(2, pitchSemiTones / 12.0);
        while (readPos + (grain - 1) * factor < inputLen - 1) {
            if (outputLen + hop > output.length) {
                output = Arrays.copyOf(output, (outputLen + hop) * 2);
            }
            for (int i = 0; i < grain; i++) {
                double x = readPos + i * factor;
                int j = (int) x;
                float v = (input[j] + (input[j + 1] - input[j]) * (float) (x - j)) * window[i];
                if (i < hop) {
                    output[outputLen + i] = AudioUtils.clip(overlap[i] + v);
                } else {
                    overlap[i - hop] = v;
                }
            }
            outputLen += hop;
            readPos += hop * tempo * speed;
        }
        int used = Math.min((int) readPos, inputLen);
        System.arraycopy(input, used, input, 0, inputLen - used);
        inputLen -= used;
        readPos -= used;
    }

    /**
     * Fills data with up to len processed samples, the rest of len with silence; returns how many
     * were processed samples.
     */
    public synchronized int getData(short[] data, int len) {
        int n = Math.min(len, outputLen);
        System.arraycopy(output, 0, data, 0, n);
        Arrays.fill(data, n, len, (short) 0);
        System.arraycopy(output, n, output, 0, outputLen - n);
        outputLen -= n;
        return n;
    }
}
