/*
 * start checks the RIFF header and walks the chunks, then stores the file's rate and channel count
 * in fields. It hands the open file to a new thread that runs play until the data ends, stop
 * clears playing, or a read fails. play reads 20 ms blocks, turns them into shorts and sleeps
 * until the wall clock catches up with the frames sent, so blocks leave at the file's own rate.
 * start and stop are synchronized and start calls stop first, so at most one play thread runs per
 * player.
 */
package com.ralviria.recordlib.service.util.audio;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Background music: plays a local 16-bit PCM WAV file, once or in a loop, on its own thread paced
 * in real time, and hands each 20 ms block of the file's samples (interleaved as stored) with its
 * position in ms to the PCM listener while playing.
 */
public class KSYBgmPlayer {
    private static final String TAG = "KSYBgmPlayer";

    public interface OnBgmPcmListener {
        void onPcmData(short[] data, long timestamp);
    }

    private volatile OnBgmPcmListener listener;
    /**
     * Written by stop and by play's finally block and read by the play loop on its own thread,
     * hence volatile.
     */
    private volatile boolean playing;
    private Thread thread;
    // The format of the file that start read last.
    private int rate;
    private int channels;

    public void setOnBgmPcmListener(OnBgmPcmListener listener) {
        this.listener = listener;
    }

    /**
     * Stops what plays, then starts the file; false when it is no 16-bit PCM WAV file that can be
     * read.
     */
    public synchronized boolean start(String path, boolean loop) {
        // The play thread reads the rate and channels fields, so the old thread is joined before
        // they are overwritten.
        stop();
        final RandomAccessFile file;
        final long dataStart;
        final long dataEnd;
        try {
            file = new RandomAccessFile(path, "r");
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + path, e);
            return false;
        }
        try {
            byte[] head = new byte[12];
            file.readFully(head);
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a WAV file");
            }
            int format = 0;
            int fmtRate = 0;
            int fmtChannels = 0;
            int bits = 0;
            long size;
            // Walks the chunks until data; a file without a data chunk ends in readFully throwing
            // EOFException, which the catch turns into false.
            while (true) {
                byte[] chunk = new byte[8];
                file.readFully(chunk);
                String id = new String(chunk, 0, 4, "US-ASCII");
                // Masked to an unsigned 32-bit length, so a size above 2 GB does not turn
                // negative.
                size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                if (id.equals("data")) {
                    break;
                }
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    file.readFully(fmt);
                    ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    format = b.getShort(0);
                    fmtChannels = b.getShort(2);
                    fmtRate = b.getInt(4);
                    bits = b.getShort(14);
                    // Only the first 16 bytes of fmt were read, so the seek below skips any
                    // extension bytes.
                    size -= 16;
                }
                // Chunks are padded to even length, so an odd size skips one byte more; for
                // example a 17-byte chunk moves the pointer 18.
                file.seek(file.getFilePointer() + size + (size & 1));
            }
            // Format 1 is PCM; a data chunk before any fmt chunk leaves format at 0 and fails
            // here.
            if (format != 1 || bits != 16 || fmtChannels < 1 || fmtRate <= 0) {
                throw new IOException("not 16-bit PCM");
            }
            rate = fmtRate;
            channels = fmtChannels;
            dataStart = file.getFilePointer();
            // Caps the end at the file length when the data size claims more than the file holds.
            dataEnd = Math.min(file.length(), dataStart + size);
        } catch (IOException e) {
            Log.e(TAG, "cannot play " + path, e);
            // The file is closed here only on failure; on success the play thread owns it and
            // closes it in its finally block.
            try {
                file.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        playing = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(file, rate, channels, dataStart, dataEnd, loop);
            }
        }, "KSYBgmPlayer");
        thread.start();
        return true;
    }

    private void play(RandomAccessFile file, int rate, int channels, long dataStart, long dataEnd, boolean loop) {
        // rate / 50 frames is 20 ms; for example 44100 Hz stereo gives 882 frames, 3528 bytes.
        byte[] block = new byte[rate / 50 * channels * 2];
        long frames = 0;
        long startNanos = System.nanoTime();
        try {
            while (playing) {
                // Reads no further than dataEnd, so chunks after data are never played as samples.
                int n = file.read(block, 0, (int) Math.min(block.length, dataEnd - file.getFilePointer()));
                // Keeps whole frames only, so the listener gets a multiple of channels samples.
                n -= n % (channels * 2);
                if (n <= 0) {
                    // At dataEnd read gives 0 or -1; a loop rewinds, but if the pointer is still
                    // at dataStart the data is empty and rewinding would spin forever.
                    if (!loop || file.getFilePointer() == dataStart) {
                        break;
                    }
                    file.seek(dataStart);
                    continue;
                }
                OnBgmPcmListener l = listener;
                if (l != null) {
                    // The timestamp counts frames sent before this block, so it is the block's
                    // start; for example 882 frames at 44100 Hz gives 20 ms.
                    l.onPcmData(AudioUtils.byteToShortArray(ByteBuffer.wrap(block, 0, n), n / 2), frames * 1000 / rate);
                }
                frames += n / (channels * 2);
                // Paces against the start time, not per block, so sleep overshoot does not add up;
                // a negative wait means the loop is behind and sends at once.
                long wait = startNanos + frames * 1000000000L / rate - System.nanoTime();
                if (wait > 0) {
                    // Splits the nanoseconds into the millisecond and nanosecond arguments
                    // Thread.sleep takes.
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "read failed", e);
        } catch (InterruptedException e) {
            // stop() while waiting for the next block
        } finally {
            // Also cleared when the file ends on its own, so the player then reads as stopped.
            playing = false;
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 0 until start has read a valid file; after stop it keeps the last file's value.
     */
    public int getSampleRate() {
        return rate;
    }

    public int getChannels() {
        return channels;
    }

    public synchronized void stop() {
        playing = false;
        if (thread != null) {
            // The interrupt wakes a sleeping play thread; join waits until it has closed the file.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Keeps the caller's interrupt status set for code further up its stack.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
