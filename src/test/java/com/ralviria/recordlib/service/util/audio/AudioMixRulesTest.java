/*
 * Pins exact behaviour of four audio helpers. AudioMixerSync hands out samples only in whole
 * requested blocks. AudioUtils.mixVoice saturates sums to the 16-bit range. AudioResample changes
 * rate, channel count and sample format. ReverbUtils leaves input untouched at level zero.
 */
package com.ralviria.recordlib.service.util.audio;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioMixRulesTest {

    @Test
    public void mixerSyncGivesWholeBlocksOrNothingAndFlushEmptiesIt() {
        AudioMixerSync sync = new AudioMixerSync(44100);
        sync.put(new short[] {1, 2, 3});
        // Only three samples are buffered, so asking for four gives null rather than a partial
        // block.
        assertNull(sync.get(4));
        sync.put(new short[] {4, 5});
        assertArrayEquals(new short[] {1, 2, 3, 4}, sync.get(4));
        // Four of the five samples were taken, leaving one, so asking for two gives null and
        // asking for one returns it.
        assertNull(sync.get(2));
        assertArrayEquals(new short[] {5}, sync.get(1));
        sync.put(new short[] {6, 7});
        sync.flush();
        // flush drops the buffered 6 and 7, so not even one sample is left.
        assertNull(sync.get(1));
    }

    @Test
    public void mixVoiceClipsAtTheSixteenBitLimits() {
        short[] mixed = AudioUtils.mixVoice(new short[] {30000, -30000, 100}, new short[] {10000, -10000, 50}, 1f, 1f, 3);
        // 30000+10000 clips to 32767 and -30000-10000 clips to -32768, while 100+50 fits and stays
        // 150.
        assertArrayEquals(new short[] {32767, -32768, 150}, mixed);
    }

    @Test
    public void resamples48kStereoFloatTo44kMono16Bit() {
        // 4800 stereo frames of two 4-byte floats make 0.1 s of input at 48 kHz.
        ByteBuffer in = ByteBuffer.allocate(4800 * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4800; i++) {
            in.putFloat(0.5f).putFloat(0.25f);
        }
        in.flip();
        AudioResample resample = new AudioResample(new AudioResample.AFormat(48000, 2, 3), new AudioResample.AFormat(44100, 1, 6));
        ByteBuffer out = resample.convert(in);
        short[] pcm = AudioUtils.byteToShortArray(out, out.limit() / 2);
        // 0.1 s at 44.1 kHz mono is 4410 samples, and 12288 equals (0.5+0.25)/2 × 32768.
        assertEquals(4410, pcm.length);
        assertEquals(12288, pcm[1234]);
    }

    @Test
    public void reverbAddsATailAndLevelZeroReturnsTheInput() {
        long h = ReverbUtils.create(44100);
        short[] in = new short[4096];
        Arrays.fill(in, 0, 2000, (short) 1000);
        ReverbUtils.setLevel(h, 50);
        assertFalse(Arrays.equals(in, ReverbUtils.process(h, in.clone(), 4096)));
        ReverbUtils.setLevel(h, 0);
        in[100] = -7;
        // At level zero the output must equal the input exactly, including the altered sample at
        // index 100.
        assertArrayEquals(in, ReverbUtils.process(h, in.clone(), 4096));
        ReverbUtils.delete(h);
    }
}
