package com.ralviria.recordlib.service.util.audio;

/**
 * Mixes background music into a captured PCM block; the array it returns replaces the block.
 */
public interface OnBgmMixerListener {
    short[] onBgmMixer(short[] data, int len);
}
