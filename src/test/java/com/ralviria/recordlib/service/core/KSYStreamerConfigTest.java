package com.ralviria.recordlib.service.core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KSYStreamerConfigTest {
    @Test
    public void builtConfigKeepsFragmentAndRtcValues() {
        KSYStreamerConfig.Builder b = new KSYStreamerConfig.Builder();
        b.setmUrl("rtmp://127.0.0.1/live/room1");
        b.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
        b.setSampleAudioRateInHz(44100);
        b.setDefaultFront(true);
        b.setCalleeMode(true);
        KSYStreamerConfig c = b.build();
        assertSame(c, c.setRTCAuthURI("https://auth").setRTCAuthString("accesskey=K").setRTCUID("7")
                .setRTCUniqueName("aulive").setRTCPipLeft(0.7f).setRTCFps(15).setRTCVideoBitrate(256)
                .setEnableTLS(true).setCalleeMode(false));
        c.setSampleAudioRateInHz(16000);
        assertEquals("rtmp://127.0.0.1/live/room1", c.getUrl());
        assertEquals(2, EncodeMethodSwitchMap.$SwitchMap$com$ksy$recordlib$service$core$KSYStreamerConfig$ENCODE_METHOD[c.getEncodeMethod().ordinal()]);
        assertTrue(c.getDefaultFront() && c.isEnableTLS());
        assertFalse(c.isCalleeMode());
        assertEquals(16000, c.getSampleAudioRateInHz());
        assertEquals("https://auth accesskey=K 7 aulive",
                c.getRTCAuthURI() + " " + c.getRTCAuthString() + " " + c.getRTCUID() + " " + c.getRTCUniqueName());
        assertEquals(0.7f, c.getRTCPipLeft(), 0);
        assertEquals(15 * 256, c.getRTCFps() * c.getRTCVideoBitrate());
    }
}
