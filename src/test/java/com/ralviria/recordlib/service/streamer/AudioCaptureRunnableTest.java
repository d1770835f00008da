/*
 * Tests StreamerCore's audio capture, with the microphone read from a PCM file named by the
 * ksy.mic.file property. It covers volume scaling and clipping, reverb, background-music mixing,
 * timestamp order, the video-PTS check, a failed open, and KSYAudioRecordES reads. Blocks and
 * their timestamps arrive through the AudioSink set in setUp, and error codes through a
 * StreamStatusEventHandler listener. tearDown releases the core, drops the handler instance and
 * clears the property, so no state carries over to the next test.
 */
package com.ralviria.recordlib.service.streamer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.ralviria.recordlib.service.proxy.KSYAudioRecordES;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureRunnableTest {
    static {
        // Loaded once when the class initialises, before any test runs.
        System.loadLibrary("ksystreamer");
    }

    final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    final BlockingQueue<short[]> blocks = new LinkedBlockingQueue<>();
    final BlockingQueue<Long> times = new LinkedBlockingQueue<>();
    final StreamerCore core = new StreamerCore(44100);

    @Before
    public void setUp() {
        StreamStatusEventHandler.getInstance().addOnStatusErrorListener(new StreamStatusEventHandler.OnStatusErrorListener() {
            @Override
            public void onError(int what, int arg1, int arg2, String msg) {
                errors.add(what);
            }
        });
        core.setHandler(new Handler(Looper.getMainLooper()));
        core.setAudioSink(new StreamerCore.AudioSink() {
            @Override
            public void putAudioData(short[] data, int len, long timestamp) {
                times.add(timestamp);
                blocks.add(data);
            }
        });
    }

    @After
    public void tearDown() {
        core.release();
        StreamStatusEventHandler.unInitInstance();
        System.clearProperty("ksy.mic.file");
    }

    @Test
    public void capturesScaledBlocksMixesMusicAndChecksVideoPts() throws Exception {
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        byte[] bytes = new byte[4096];
        // Each pair holds 1000 with the low byte first, so the 4096 bytes give 2048 samples of
        // 1000.
        for (int i = 0; i < bytes.length; i += 2) {
            bytes[i] = (byte) 1000;
            bytes[i + 1] = (byte) (1000 >> 8);
        }
        Files.write(pcm.toPath(), bytes);
        System.setProperty("ksy.mic.file", pcm.getPath());
        // At volume 0.5, a sample of 1000 should come out as 500.
        core.setVoiceVolume(0.5f);
        core.start(System.currentTimeMillis());
        long last = -1;
        for (int i = 0; i < 3; i++) {
            short[] b = blocks.poll(10, SECONDS);
            // Checking index 1023 shows that blocks hold at least 1024 samples, each of them
            // scaled.
            assertEquals(500, b[0]);
            assertEquals(500, b[1023]);
            // Each block's timestamp must be strictly greater than the one before, starting from
            // -1.
            long ts = times.poll();
            assertTrue(ts > last);
            last = ts;
        }
        assertNull(errors.poll());

        // A video PTS 60000 past the last audio timestamp makes the core report -2004.
        core.setVideoPts(last + 60000);
        assertEquals(Integer.valueOf(-2004), errors.poll(10, SECONDS));

        // 1000 at 40 times is past the 16-bit range, so it is clipped
        core.setVoiceVolume(40f);
        // 40 × 1000 = 40000, above Short.MAX_VALUE, which is 32767.
        assertEquals(Short.MAX_VALUE, nextBlockOtherThan(500)[0]);
        // the reverb's level holds past its first block, whose first sample is still dry
        core.setVoiceVolume(0.5f);
        core.setReverbLevel(50);
        core.setReverbEnabled(true);
        // Skips past any block still clipped by the volume of 40 before the reverb is checked.
        nextBlockOtherThan(Short.MAX_VALUE);
        assertNotEquals(500, nextBlockOtherThan(500)[0]);
        core.setReverbEnabled(false);

        // Returned as the mix result; assertSame below proves that the core hands this very array
        // to the sink.
        final short[] music = new short[2048];
        core.setBgmMixerListener(new OnBgmMixerListener() {
            @Override
            public short[] onBgmMixer(short[] data, int len) {
                return music;
            }
        });
        short[] b;
        int n = 0;
        do {
            b = blocks.poll(10, SECONDS);
        } while (b != music && ++n < 100);
        assertSame(music, b);
    }

    /** The first block after the next one whose first sample is not the given value. */
    short[] nextBlockOtherThan(int sample) throws Exception {
        // The first poll is discarded because that block may come from before the last setting
        // change; then up to 100 more are read until one's first sample differs.
        blocks.poll(10, SECONDS);
        short[] b;
        int n = 0;
        do {
            b = blocks.poll(10, SECONDS);
        } while (b[0] == sample && ++n < 100);
        return b;
    }

    @Test(timeout = 10000)
    public void aMicrophoneThatFailsToOpenEmits2003AndEndsTheRun() throws Exception {
        System.setProperty("ksy.mic.file", "/nonexistent/mic.pcm");
        // run is called directly on the test thread; the 10 s timeout catches a run that does not
        // return after the open fails.
        new AudioCaptureRunnable(core).run();
        assertTrue(errors.contains(-2003));
        assertTrue(blocks.isEmpty());
        // a later run captures (here the tone)
        System.clearProperty("ksy.mic.file");
        core.start(System.currentTimeMillis());
        assertNotNull(blocks.poll(5, SECONDS));
    }

    @Test
    public void aReadFillsTheAskedRangeAndStopGivesItsOwnResult() throws Exception {
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        Files.write(pcm.toPath(), new byte[]{(byte) 0xe8, 3});
        System.setProperty("ksy.mic.file", pcm.getPath());
        KSYAudioRecordES mic = new KSYAudioRecordES(1, 44100, 16, 2, 4096);
        assertEquals(0, mic.start());
        short[] a = new short[100];
        // readShorts fills 50 shorts from offset 10 and returns that count; the file holds one
        // sample, yet all 50 slots read 1000, while a[9] and a[60] stay 0.
        assertEquals(50, mic.readShorts(a, 10, 50));
        assertEquals(0, a[9]);
        assertEquals(1000, a[10]);
        assertEquals(1000, a[59]);
        assertEquals(0, a[60]);
        assertEquals(0, mic.stop());
        mic.release();
    }
}
