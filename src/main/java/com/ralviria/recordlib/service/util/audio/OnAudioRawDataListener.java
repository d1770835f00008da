package com.ralviria.recordlib.service.util.audio;

/**
 * Sees each captured PCM block first; the array it returns replaces the block.
 */
public interface OnAudioRawDataListener {
    short[] OnAudioRawData(short[] data, int len);
}
