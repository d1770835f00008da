/*
 * Wraps a native audio capture device behind the AudioRecorder contract. The constructor opens the
 * device and keeps the returned handle, which every later native call receives. The constructor
 * maps the channel configuration to a count, allocates a direct buffer of bufferSizeInBytes and
 * opens the device. If the device state is uninitialized, it emits an audio start failure event
 * and releases the handle. start, read and stop forward to native methods and log the negative
 * codes they recognise. readShorts reads into the internal buffer and decodes 16-bit samples into
 * a short array.
 */
package com.ralviria.recordlib.service.proxy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

import java.nio.ByteBuffer;

public class KSYAudioRecordES implements AudioRecorder {
    private long handle;
    private int bufferSize;
    private ByteBuffer buffer;
    private int sampleRate;
    private int channelCount;
    public static String TAG          = "KSYAudioRecord";

    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    public static int FLAG_FOUR = 4;
    public static int FLAG_EIGHT = 8;

    public KSYAudioRecordES(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        int channels = 1;
        // Only stereo input yields two channels; every other channel configuration is treated as
        // mono.
        switch (channelConfig) {
            // 12 = AudioFormat.CHANNEL_IN_STEREO
            case AudioFormat.CHANNEL_IN_STEREO:
                channels = 2;
                break;
        }
        if (this.buffer == null) {
            this.buffer = ByteBuffer.allocateDirect(bufferSizeInBytes);
        }
        this.bufferSize = bufferSizeInBytes;
        this.sampleRate = sampleRateInHz;
        this.channelCount = channels;
        this.handle = openAudioDevice(sampleRateInHz, channels, audioFormat, bufferSizeInBytes);
        // On failure the handle is released, but the object is still constructed, and later calls
        // still pass that same handle to native code.
        if(queryState() == AudioRecord.STATE_UNINITIALIZED){
            Log.w(TAG, "init failed");
            StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_AUDIO_START_FAILED, 0,0,null);
            release();
        }
    }

    private native int getRecordingState(long handle);

    private native int getState(long handle);

    private native long openAudioDevice(int sampleRate, int channels, int audioFormat, int bufferSize);

    private native int read(long handle, ByteBuffer byteBuffer, int size);

    private native int release(long handle);

    private native int startRecording(long handle);

    private native int stopRecording(long handle);

    @Override
    public int start() {
        int startRecording = startRecording(this.handle);
        // -2 marks a failed start and is also reported as an audio start failure event; -1 marks a
        // call in the wrong state and is only logged; every code is returned unchanged.
        if(startRecording == -2){
            Log.w(TAG, "[startRecording] startRecording failed");
            StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_AUDIO_START_FAILED, 0,0,null);
        }else if(startRecording == -1){
            Log.w(TAG, "[startRecording] you called the startRecording in the wrong state");
        }
        return startRecording;
    }

    @Override
    public int read(ByteBuffer byteBuffer, int size) {

        int readLen = read(this.handle, byteBuffer, size);
        if(readLen == -1){
            Log.d(TAG, "[read] you called the read in the wrong state");
        }
        return readLen;
    }

    public int readShorts(short[] shortArr, int off, int len) {
        this.buffer.clear();
        // Clearing resets position and limit to capacity; a call asks for len samples, at most
        // bufferSizeInBytes.
        int readLen = read(this.handle,this.buffer, Math.min(this.buffer.limit(), len * 2));
        if(readLen == -1){
            Log.d(TAG, "[read] you called the stop in the wrong state");
        }
        // readLen counts bytes and two bytes make one sample, so 10 bytes give 5 samples, while -1
        // gives 0 by integer division and takes the early return.
        int samples = readLen / 2;
        // With a null array or nothing read, the count is returned without copying; otherwise
        // the samples go to shortArr from off on.
        if (shortArr == null || samples <= 0) {
            return samples;
        }
        // little-endian 16-bit samples
        for (int i = 0; i < samples; i++) {
            // The caller must leave room for off + samples entries; masking with 255 keeps the low
            // byte from sign-extending, so bytes 0x34 then 0x12 combine to 0x1234.
            shortArr[off + i] = (short) ((this.buffer.get(i * 2) & 255) | (((this.buffer.get((i * 2) + 1) & 255) << 8)));
        }
        return samples;
    }

    @Override
    public int stop() {
        int stopRecording = stopRecording(this.handle);
        // -1 is a wrong-state call and -3 a failed stop; both are only logged, with no event
        // emitted, and the code is returned as is.
        if(stopRecording == -1){
            Log.w(TAG, "[stop] you called the stop in the wrong state");
        }else if(stopRecording == -3){
            Log.w(TAG, "[stop] the stopRecording failed");
        }
        return stopRecording;
    }

    @Override
    public int release() {

        // The handle field keeps its value after this call.
        return release(this.handle);
    }

    @Override
    public int getSampleRate() {

        return this.sampleRate;
    }

    /**
     * The constructor compares this against AudioRecord.STATE_UNINITIALIZED to decide whether
     * opening the device failed.
     */
    public int queryState() {
        return getState(this.handle);
    }

    public int queryRecordingState() {
        return getRecordingState(this.handle);
    }
}
