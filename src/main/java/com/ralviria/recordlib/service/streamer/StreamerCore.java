package com.ralviria.recordlib.service.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;

import com.ralviria.recordlib.service.proxy.KSYAudioRecordES;
import com.ralviria.recordlib.service.util.audio.AudioEffect;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The audio side of a recorder: holds what AudioCaptureRunnable reads and writes, runs it on its
 * own thread, and takes the recorder's settings. Each processed block goes to the audio sink, and
 * message 1 to the handler.
 */
public class StreamerCore {
    static final String TAG = "StreamerCore";

    /**
     * Takes the processed PCM: samples, their count, and ms since the start time.
     */
    public interface AudioSink {
        void putAudioData(short[] data, int len, long timestamp);
    }

    volatile boolean audioStopped;
    volatile boolean audioRunning;
    KSYAudioRecordES audioRecord;
    final int sampleRate;
    final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    // Bytes per read; the loop's arrays have as many shorts, of which the first half are read.
    final int bufferSize = AudioUtils.getDefaultBufferMinSize();
    volatile long startTimeMs;
    volatile long videoPtsMs;
    volatile float volumeScale = 1.0f;
    volatile boolean audioCapturing;
    volatile OnAudioRawDataListener audioDataListener;
    volatile boolean effectEnabled;
    boolean effectCreated;
    volatile AudioEffect audioEffect;
    int effectMode;
    volatile float pitchSemiTones;
    volatile float speed = 1.0f;
    volatile float tempo = 1.0f;
    volatile boolean reverbEnabled;
    long reverbHandle;
    volatile int reverbLevel;
    int reverbLevelApplied;
    volatile OnBgmMixerListener bgmMixer;
    volatile OnPipMixerListener pipMixer;
    volatile boolean playbackEnabled;
    volatile boolean playbackMuted;
    AudioPlayer audioPlayer;
    volatile AudioSink audioSink;
    volatile Handler handler;

    private Thread audioThread;
    private float voiceVolume = 1.0f;

    public StreamerCore(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setAudioSink(AudioSink sink) {
        this.audioSink = sink;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts capturing (a second call only moves the start time); timestamps count from
     * startTimeMs.
     */
    public synchronized void start(long startTimeMs) {
        this.startTimeMs = startTimeMs;
        audioCapturing = true;
        if (audioThread == null) {
            audioThread = new Thread(new AudioCaptureRunnable(this), "AudioCapture");
            audioThread.start();
        }
    }

    /**
     * Ends the capture thread and closes the microphone. The loop clears audioStopped as it
     * starts, so the request is repeated until the thread has ended.
     */
    public synchronized void stop() {
        audioCapturing = false;
        if (audioThread == null) {
            return;
        }
        try {
            while (audioThread.isAlive()) {
                audioStopped = true;
                audioThread.join(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        audioThread = null;
        // The loop leaves the microphone open.
        if (audioRecord != null && audioRecord.queryState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
            audioRecord.release();
        }
        audioRecord = null;
        audioRunning = false;
        if (reverbHandle != 0) {
            ReverbUtils.delete(reverbHandle);
            reverbHandle = 0;
        }
    }

    public synchronized void release() {
        stop();
        playbackEnabled = false;
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * The video's latest timestamp, ms since the same start time, for the A/V sync check.
     */
    public void setVideoPts(long ptsMs) {
        videoPtsMs = ptsMs;
    }

    public synchronized void setVoiceVolume(float volume) {
        voiceVolume = volume;
        if (!playbackMuted) {
            volumeScale = volume;
        }
    }

    /**
     * Silences the voice and the ear mirror.
     */
    public synchronized void setMuteAudio(boolean mute) {
        playbackMuted = mute;
        volumeScale = mute ? 0.0f : voiceVolume;
    }

    public synchronized void setEarMirror(boolean enable) {
        if (enable && audioPlayer == null) {
            audioPlayer = new AudioPlayer(sampleRate, bufferSize / 2);
        }
        playbackEnabled = enable;
    }

    public void setAudioEffectEnabled(boolean enable) {
        effectEnabled = enable;
    }

    // The loop builds the effect once with the values of that moment; later values go straight
    // to the effect it built.
    public void setPitch(float semiTones) {
        pitchSemiTones = semiTones;
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setPitchSemiTones(semiTones);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setSpeed(speed);
        }
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setTempo(tempo);
        }
    }

    public void setReverbEnabled(boolean enable) {
        reverbEnabled = enable;
    }

    public void setReverbLevel(int level) {
        reverbLevel = level;
    }

    public void setBgmMixerListener(OnBgmMixerListener listener) {
        bgmMixer = listener;
    }

    public void setPipMixerListener(OnPipMixerListener listener) {
        pipMixer = listener;
    }

    public void setAudioRawDataListener(OnAudioRawDataListener listener) {
        audioDataListener = listener;
    }

    /**
     * Ear mirror: plays the processed voice at once, dropping what the track has no room for so
     * that capture never waits on it.
     */
    static class AudioPlayer {
        private final AudioTrack track;
        private final int samples;

        AudioPlayer(int sampleRate, int samples) {
            this.samples = samples;
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, samples * 8, AudioTrack.MODE_STREAM);
            track.play();
        }

        void play(short[] pcm) {
            int n = Math.min(samples, pcm.length);
            byte[] bytes = new byte[n * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, n);
            track.write(bytes, 0, bytes.length, AudioTrack.WRITE_NON_BLOCKING);
        }

        void release() {
            track.release();
        }
    }
}
