package com.ralviria.recordlib.service.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KSYAudioRecordESTest {
    static {
        System.loadLibrary("ksystreamer");
    }

    @After
    public void clearSetting() {
        System.clearProperty("ksy.mic.file");
    }

    @Test
    public void readsTheSamplesOfTheConfiguredFile() throws Exception {
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        byte[] bytes = new byte[2048];
        for (int i = 0; i < 1024; i++) {
            bytes[2 * i] = (byte) i;
            bytes[2 * i + 1] = (byte) (i >> 8);
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(bytes);
        }
        System.setProperty("ksy.mic.file", pcm.getPath());
        KSYAudioRecordES record = new KSYAudioRecordES(1, 44100, 16, 2, 1024);
        assertEquals(0, record.start());
        short[] samples = new short[512];
        assertEquals(512, record.readShorts(samples, 0, 512));
        assertEquals(511, samples[511]);
        assertEquals(512, record.readShorts(samples, 0, 512));
        assertEquals(1023, samples[511]);
        assertEquals(0, record.stop());
        assertEquals(-1, record.stop());
        record.release2();
    }
}
