/*
 * Robolectric tests that a picture-in-picture player and background music are mixed into the
 * pushed audio. setUp feeds an all-zero microphone file and streams to a local PublishSink, so any
 * non-zero sample in the sink's FLV must come from the mixed source. Each test starts a source
 * built by wav(), checks with assertMixedInAtItsPace that it arrives at the right pitch, stops it,
 * and checks with assertSilent that the audio returns to zero.
 */
package com.ralviria.recordlib.service.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import stub.sink.PublishSink;

@RunWith(RobolectricTestRunner.class)
public class PipAndMusicMixTest {
    PublishSink sink;
    KSYStreamer streamer;

    @Before
    public void setUp() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A silent microphone: what sounds in the stream was mixed in.
        File mic = File.createTempFile("mic", ".pcm");
        mic.deleteOnExit();
        Files.write(mic.toPath(), new byte[2048]);
        System.setProperty("ksy.mic.file", mic.getPath());
        sink = PublishSink.start(0, Files.createTempDirectory("sink").toFile());
        streamer = new KSYStreamer(RuntimeEnvironment.getApplication());
        streamer.setConfig(new KSYStreamerConfig.Builder().setmUrl("rtmp://127.0.0.1:" + sink.getPort() + "/live/room")
                .setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        streamer.setDisplayPreview(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        streamer.setHeadsetPlugged(true);
        assertTrue(streamer.startStream());
        // Waits up to 10 s, in 100 polls of 100 ms, for streaming to begin; the assert fails if it
        // never did.
        for (int i = 0; i < 100 && !streamer.isStreaming; i++) {
            Thread.sleep(100);
        }
        assertTrue(streamer.isStreaming);
    }

    @After
    public void tearDown() throws Exception {
        streamer.stopStream();
        // Waits for the sink to see the connection closed before the streamer is destroyed.
        for (int i = 0; i < 100 && sink.getOpenConnections() > 0; i++) {
            Thread.sleep(100);
        }
        streamer.onDestroy();
        sink.close();
        System.clearProperty("ksy.mic.file");
    }

    /** A WAV file of a 3000-high square wave, 40 frames a period. */
    static String wav(int rate, int channels, int seconds) throws Exception {
        int bytes = rate * channels * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // This is the standard 44-byte WAV header: RIFF size 36 + data bytes, a 16-byte fmt chunk
        // for PCM (1), channels, rate, byte rate and a block align of channels × 2 at 16 bits,
        // then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
                .putShort((short) 16).put("data".getBytes()).putInt(bytes);
        for (int i = 0; b.hasRemaining(); i++) {
            // i counts samples, so i / channels is the frame; 20 frames at +3000 and then 20 at
            // -3000 make a 40-frame period, which is 1102.5 Hz at 44100 frames a second.
            b.putShort((short) (i / channels % 40 < 20 ? 3000 : -3000));
        }
        File f = File.createTempFile("pcm", ".wav");
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    /** The samples of each audio tag that arrived since tag `from`. */
    List<short[]> audio(int from) throws Exception {
        byte[] flv = Files.readAllBytes(sink.getFiles().get(0).toPath());
        List<short[]> tags = new ArrayList<>();
        // An audio tag (type 8) is taken only when its data, ending at p + 11 + size, is all in
        // the file, because the file is read while the sink is still writing.
        for (int p = 13, size; p + 15 <= flv.length; p += 15 + size) {
            size = (flv[p + 1] & 255) << 16 | (flv[p + 2] & 255) << 8 | flv[p + 3] & 255;
            if (flv[p] == 8 && p + 11 + size <= flv.length) {
                // The first data byte is the sound format, so size - 1 bytes remain, read as
                // little-endian 16-bit samples; an odd leftover byte is dropped.
                short[] pcm = new short[(size - 1) / 2];
                ByteBuffer.wrap(flv, p + 12, size - 1).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                tags.add(pcm);
            }
        }
        // Clamping from to the list size lets a caller ask past the end and get an empty list.
        return tags.subList(Math.min(from, tags.size()), tags.size());
    }

    /** Does the tag carry any sample but 0? */
    static boolean loud(short[] pcm) {
        for (short v : pcm) {
            if (v != 0) {
                return true;
            }
        }
        return false;
    }

    /** Does any of the tags? */
    static boolean loud(List<short[]> tags) {
        for (short[] pcm : tags) {
            if (loud(pcm)) {
                return true;
            }
        }
        return false;
    }

    void awaitMixedIn() throws Exception {
        for (int i = 0; i < 100 && !loud(audio(0)); i++) {
            Thread.sleep(100);
        }
        assertTrue(loud(audio(0)));
    }

    void assertMixedInAtItsPace() throws Exception {
        awaitMixedIn();
        // At the stream's pace the 1102.5 Hz wave changes sign every 10 samples of the FLV's 22050.
        Thread.sleep(1000);
        int samples = 0, changes = 0;
        for (short[] pcm : audio(0)) {
            // Silent tags are skipped whole. Within a loud tag, each neighbouring pair counts as
            // one sample, and as one change when their signs differ; 10 samples at +3000 and then
            // 10 at -3000, repeated, give one change per 10 samples, the expected 0.1.
            for (int i = 1; i < pcm.length && loud(pcm); i++, samples++) {
                changes += pcm[i - 1] < 0 != pcm[i] < 0 ? 1 : 0;
            }
        }
        // ±0.02 accepts about 8 to 12 samples per sign change; changes across tag borders are not
        // counted.
        assertEquals(0.1, changes / (double) samples, 0.02);
    }

    /** Silent from a second after the mixed-in sound was stopped. */
    void assertSilent() throws Exception {
        Thread.sleep(1000);
        int from = audio(0).size();
        Thread.sleep(1000);
        List<short[]> after = audio(from);
        // More than five tags must arrive in that second, so the check sees a moving stream and
        // not an empty tail.
        assertTrue(after.size() > 5);
        assertFalse(loud(after));
    }

    @Test
    public void pipAudioIsMixedInUntilStopPlayer() throws Exception {
        Thread.sleep(500);
        assertFalse(audio(0).isEmpty());
        assertFalse(loud(audio(0)));
        streamer.setPipPlayer(new KSYMediaPlayer());
        streamer.startPlayer(wav(44100, 2, 10));
        assertMixedInAtItsPace();
        streamer.stopPlayer();
        assertSilent();
    }

    @Test
    public void musicIsMixedInUntilStopMixMusic() throws Exception {
        String music = wav(44100, 2, 1);
        // Without a background music player set, startMixMusic must refuse.
        assertFalse(streamer.startMixMusic(music, true));
        streamer.setBgmPlayer(new KSYBgmPlayer());
        assertTrue(streamer.startMixMusic(music, true));
        assertMixedInAtItsPace();
        streamer.stopMixMusic();
        assertSilent();
    }
}
