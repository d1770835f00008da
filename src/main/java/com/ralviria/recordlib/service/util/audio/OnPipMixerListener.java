package com.ralviria.recordlib.service.util.audio;

/**
 * Mixes picture-in-picture (or call) audio into a captured PCM block; the array it returns
 * replaces the block.
 */
public interface OnPipMixerListener {
    short[] onPipMixer(short[] data, int len);
}
