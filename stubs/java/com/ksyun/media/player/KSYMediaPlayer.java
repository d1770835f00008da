/*
 * Stand-in for the player SDK's KSYMediaPlayer (com.ksyun.media.player, the maker's own package,
 * not fetched). It plays a local WAV file (16-bit PCM or 32-bit float): prepareAsync reads the
 * header on a thread of its own and then calls onPrepared; start plays on its own thread, handing
 * blocks of 1024 frames in the file's own format to the OnAudioPCMListener, paced in real time.
 * sampleFmt numbers the sample formats as FFmpeg does: 1 16-bit, 3 float, both interleaved.
 * A WAV file has no video, so the video size is 0 and the raw video buffers and listener are kept
 * but never filled.
 */
package com.ksyun.media.player;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class KSYMediaPlayer implements IMediaPlayer {
    private static final int FRAMES_PER_BLOCK = 1024;

    private String path;
    private volatile OnPreparedListener onPreparedListener;
    private volatile OnAudioPCMListener onAudioPCMListener;
    private volatile OnVideoRawDataListener videoRawDataListener;
    private final List<byte[]> videoRawBuffers = new ArrayList<>();

    private DataInputStream in;
    private int channels, sampleRate, sampleFmt, frameBytes;
    private long dataLeft;
    private Thread playThread;

    public interface OnAudioPCMListener {
        void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer bb, long pts, int channels, int sampleRate, int sampleFmt);
    }

    public interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture surfaceTexture, int texId);
    }

    /** Gets back a buffer given by addVideoRawBuffer, filled with one frame. */
    public interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] buf, int size, int width, int height, int format, long pts);
    }

    /** A new source ends the playback of the previous one. */
    public synchronized void setDataSource(String path) throws IOException {
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        in = null;
        this.path = path;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnAudioPCMAvailableListener(OnAudioPCMListener listener) {
        onAudioPCMListener = listener;
    }

    public void setVideoRawDataListener(OnVideoRawDataListener listener) {
        videoRawDataListener = listener;
    }

    public synchronized void addVideoRawBuffer(byte[] buffer) {
        videoRawBuffers.add(buffer);
    }

    /** Options only tune decoding and video output; a WAV file needs none. */
    public void setOption(int category, String name, long value) {
    }

    /** No video, so there is nothing to show. */
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    openWav();
                } catch (IOException e) {
                    return;
                }
                OnPreparedListener l = onPreparedListener;
                if (l != null) {
                    l.onPrepared(KSYMediaPlayer.this);
                }
            }
        }, "KSYMediaPlayer-prepare").start();
    }

    public synchronized void start() {
        if (in == null || playThread != null) {
            return;
        }
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, "KSYMediaPlayer-play");
        playThread.setDaemon(true);
        playThread.start();
    }

    private synchronized void openWav() throws IOException {
        DataInputStream s = new DataInputStream(new FileInputStream(path));
        if ((int) readLe(s, 4) != 0x46464952 /* RIFF */) {
            s.close();
            throw new IOException("not a RIFF file: " + path);
        }
        s.readInt();
        s.readInt(); // WAVE
        int format = 0, bits = 0;
        while (true) {
            int tag = (int) readLe(s, 4);
            long size = readLe(s, 4) & 0xffffffffL;
            if (tag == 0x20746d66 /* "fmt " */) {
                format = (int) readLe(s, 2);
                channels = (int) readLe(s, 2);
                sampleRate = (int) readLe(s, 4);
                s.skipBytes(6);
                bits = (int) readLe(s, 2);
                s.skipBytes((int) size - 16);
            } else if (tag == 0x61746164 /* "data" */) {
                dataLeft = size;
                break;
            } else {
                s.skipBytes((int) size);
            }
        }
        sampleFmt = format == 3 && bits == 32 ? 3 : format == 1 && bits == 16 ? 1 : -1;
        if (sampleFmt < 0 || channels <= 0) {
            s.close();
            throw new IOException("unsupported WAV format: " + path);
        }
        frameBytes = channels * bits / 8;
        in = s;
    }

    private void play() {
        DataInputStream in = this.in;
        long dataLeft = this.dataLeft;
        int channels = this.channels, sampleRate = this.sampleRate, sampleFmt = this.sampleFmt, frameBytes = this.frameBytes;
        long startMs = System.currentTimeMillis();
        long frames = 0;
        try {
            while (dataLeft >= frameBytes && !Thread.currentThread().isInterrupted()) {
                byte[] block = new byte[(int) Math.min(dataLeft, (long) FRAMES_PER_BLOCK * frameBytes) / frameBytes * frameBytes];
                in.readFully(block);
                dataLeft -= block.length;
                long pts = frames * 1000 / sampleRate;
                long wait = startMs + pts - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                OnAudioPCMListener l = onAudioPCMListener;
                if (l != null) {
                    l.onAudioPCMAvailable(this, ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN), pts, channels, sampleRate, sampleFmt);
                }
                frames += block.length / frameBytes;
            }
        } catch (IOException | InterruptedException e) {
            // playback ends
        }
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    private static long readLe(InputStream s, int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++) {
            int b = s.read();
            if (b < 0) {
                throw new EOFException();
            }
            v |= (long) b << (8 * i);
        }
        return v;
    }
}
