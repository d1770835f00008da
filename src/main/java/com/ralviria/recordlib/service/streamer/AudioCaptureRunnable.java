/*
 * Runs the microphone capture loop for a StreamerCore. It opens a recorder with the owner's sample
 * rate, channel, format and buffer size, then reads blocks of 16-bit samples until audioStopped is
 * set. Each block is volume-scaled. While audioCapturing is set, the block passes in order through
 * the raw-data listener, the pitch/speed effect, reverb, the background-music and
 * picture-in-picture mixers, and optional local playback. It then goes to the audio sink with a
 * timestamp relative to startTimeMs. All state lives in the owner's fields, which other code flips
 * to steer the loop, and audioRunning keeps a second run from opening another recorder while one
 * loop is active.
 */
package com.ralviria.recordlib.service.streamer;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.proxy.KSYAudioRecordES;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.util.audio.AudioEffect;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

/**
 * Keeps no state of its own; every flag, setting and pipeline stage is read from owner on each
 * pass, so a change made elsewhere takes effect on the next block.
 */
class AudioCaptureRunnable implements Runnable {
    final StreamerCore owner;

    AudioCaptureRunnable(StreamerCore streamerCore) {
        this.owner = streamerCore;
    }

    @Override
    public void run() {
        try {
            // Reset on every run, even when another loop is already running, so a pending stop
            // request is cleared in either case.
            this.owner.audioStopped = false;
            // A run that finds audioRunning already set returns at once without touching the
            // recorder.
            if (!this.owner.audioRunning) {
                this.owner.audioRunning = true;
                this.owner.audioRecord = new KSYAudioRecordES(MediaRecorder.AudioSource.MIC, this.owner.sampleRate, this.owner.channelConfig, this.owner.audioFormat, this.owner.bufferSize);
                if (this.owner.audioRecord.queryState() == AudioRecord.STATE_INITIALIZED) {
                    this.owner.audioRecord.start();
                    if (this.owner.audioRecord.queryRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        while (!this.owner.audioStopped) {
                            // A new array is allocated on every pass; stages below may replace
                            // buffer with the array they return, and the sink gets whatever array
                            // the last stage produced.
                            short[] buffer = new short[this.owner.bufferSize];
                            try {
                                // pcmShortLen counts the samples actually read and can be below
                                // buffer.length; the scaling loop, reverb, mixers and sink use
                                // this count.
                                int pcmShortLen = this.owner.audioRecord.readShorts(buffer, 0, buffer.length);
                                // Milliseconds since startTimeMs, used both for the sync check and
                                // as this block's timestamp. Example: start 10000 and now 10480
                                // give 480.
                                long timeStamp = System.currentTimeMillis() - this.owner.startTimeMs;
                                int videoAudioPtsDiff = (int) Math.abs(timeStamp - this.owner.videoPtsMs);
                                // The check needs a video timestamp above 0. Example: audio at
                                // 12000 and video at 6500 differ by 5500, above 5000, so an AV
                                // sync error with 5500 is emitted, and again on every block while
                                // the gap stays over 5000.
                                if (this.owner.videoPtsMs > 0 && videoAudioPtsDiff > 5000) {
                                    Log.e(StreamerCore.TAG, "the pts diff between video and audio is " + String.valueOf(videoAudioPtsDiff));
                                    StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_AV_SYNC_ERROR, videoAudioPtsDiff, 0, null);
                                }
                                // Skipped only at exactly 1.0. Example: at scale 0.5, sample 1000
                                // becomes 500, and -3 becomes -1 because the int cast truncates
                                // toward zero; past the 16-bit range a sample is clipped.
                                if (this.owner.volumeScale != 1.0f) {
                                    for (int i = 0; i < pcmShortLen; i++) {
                                        buffer[i] = AudioUtils.clip(buffer[i] * this.owner.volumeScale);
                                    }
                                }
                                // Reads returning zero or a negative count, or made while
                                // audioCapturing is off, still drain the recorder but send nothing
                                // downstream.
                                if (pcmShortLen > 0 && this.owner.audioCapturing) {
                                    if (this.owner.audioDataListener != null) {
                                        buffer = this.owner.audioDataListener.OnAudioRawData(buffer, pcmShortLen);
                                    }
                                    if (this.owner.effectEnabled) {
                                        // The effect is built lazily on the first block with
                                        // effects on, using pitch, speed and tempo as they stand
                                        // then; effectCreated stops later blocks from rebuilding
                                        // it, so later changes to those settings are not pushed
                                        // from here.
                                        if (!this.owner.effectCreated) {
                                            this.owner.audioEffect = new AudioEffect(this.owner.effectMode, this.owner.sampleRate);
                                            this.owner.audioEffect.create();
                                            this.owner.audioEffect.setPitchSemiTones(this.owner.pitchSemiTones);
                                            this.owner.audioEffect.setSpeed(this.owner.speed);
                                            this.owner.audioEffect.setTempo(this.owner.tempo);
                                            this.owner.effectCreated = true;
                                        }
                                        if (this.owner.audioEffect != null) {
                                            this.owner.audioEffect.putData(buffer, buffer.length / 2);
                                            this.owner.audioEffect.getData(buffer, buffer.length / 2);
                                        }
                                    }
                                    if (this.owner.reverbEnabled) {
                                        // One handle serves every pass, so the level set and the
                                        // reverb's tail carry over from block to block.
                                        if (this.owner.reverbHandle == 0) {
                                            this.owner.reverbHandle = ReverbUtils.create(this.owner.sampleRate);
                                            this.owner.reverbLevelApplied = 0;
                                        }
                                        // A new handle starts with reverbLevelApplied at 0, so any
                                        // nonzero level is sent on the first block; after that
                                        // setLevel runs only when the level changes.
                                        if (this.owner.reverbLevelApplied != this.owner.reverbLevel) {
                                            this.owner.reverbLevelApplied = this.owner.reverbLevel;
                                            ReverbUtils.setLevel(this.owner.reverbHandle, this.owner.reverbLevel);
                                        }
                                        // At level 0 or below the samples pass through untouched
                                        // while the handle stays alive.
                                        if (this.owner.reverbLevelApplied > 0) {
                                            buffer = ReverbUtils.process(this.owner.reverbHandle, buffer, pcmShortLen);
                                        }
                                    }
                                    if (this.owner.bgmMixer != null) {
                                        buffer = this.owner.bgmMixer.onBgmMixer(buffer, pcmShortLen);
                                    }
                                    if (this.owner.pipMixer != null) {
                                        buffer = this.owner.pipMixer.onPipMixer(buffer, pcmShortLen);
                                    }
                                    if (this.owner.playbackEnabled && !this.owner.playbackMuted) {
                                        this.owner.audioPlayer.play(buffer);
                                    }
                                    this.owner.audioSink.putAudioData(buffer, pcmShortLen, timeStamp);
                                    this.owner.handler.obtainMessage(1).sendToTarget();
                                    if (!this.owner.reverbEnabled && this.owner.reverbHandle != 0) {
                                        // Deletes the reverb handle once reverb is switched off.
                                        ReverbUtils.delete(this.owner.reverbHandle);
                                        this.owner.reverbHandle = 0;
                                    }
                                }
                            } catch (Exception e) {
                                // A failing read or stage drops only the current block; the loop
                                // goes on until audioStopped is set.
                                Log.e(StreamerCore.TAG, "------------Audio Record read failed ");
                            }
                        }
                    } else {
                        // The recorder did not enter the recording state, so the loop is skipped
                        // and audioRunning is cleared below without emitting an event.
                        Log.e(StreamerCore.TAG, "set callback fail");
                    }
                    // Cleared once the loop ends, so a later run can start capture again.
                    this.owner.audioRunning = false;
                    return;
                }
                // Reached when the recorder state is not 1. In that case the recorder is never
                // started, and a later run may try again.
                StreamStatusEventHandler.getInstance().emitEvent(KSYStreamer.KSYVIDEO_AUDIO_START_FAILED, 0, 0, null);
                Log.e(StreamerCore.TAG, "init audio record fail");
                this.owner.audioRunning = false;
            }
        } catch (IllegalStateException ex) {
            Log.e(StreamerCore.TAG, "illegal state", ex);
        } catch (Exception e2) {
            Log.e(StreamerCore.TAG, "unknown exception", e2);
        }
    }
}
