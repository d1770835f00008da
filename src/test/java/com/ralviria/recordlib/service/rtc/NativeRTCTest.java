package com.ralviria.recordlib.service.rtc;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeRTCTest {
    static {
        System.loadLibrary("ksystreamer");
    }

    @Test
    public void registerEndsInOnRegister200() throws Exception {
        final BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(4);
        RTCEngineEventListener listener = new RTCEngineEventListener() {
            public void onRegister(int code) { codes.add(code); }
            public void onUnregister(int code) { codes.add(-code); }
            public void onCallStart(int code) { }
            public void onCallStop(int code) { }
            public void onIncomingCall(String peer) { }
            public void onServiceError() { }
            public void onDataChannelConnectChange(int status) { }
            public void onAuthFailed() { }
        };
        NativeRTC.registerEventListener(listener);
        assertEquals(0, NativeRTC.register("1001", "rtc.example", "secret"));
        assertEquals(Integer.valueOf(200), codes.poll(5, TimeUnit.SECONDS));
        assertEquals(0, NativeRTC.unregister());
        assertEquals(Integer.valueOf(-200), codes.poll(5, TimeUnit.SECONDS));
        NativeRTC.unRegisterAllEventListeners();
    }
}
