/*
 * Exercises the RTC side of the hardware-encoding streamer: registration, outgoing and incoming
 * calls, mixing a call's audio into the pushed stream, and handling of auth replies. setUp gets
 * access keys for users a and b over HTTP and builds a config for a. It also keeps the
 * KSYHardwareStreamer inside the streamer so that expect can read its RTC state. Listener
 * callbacks become strings in one queue that expect consumes in order, so each event a test causes
 * must be expected, or the next expect sees it instead. tearDown unregisters if still registered
 * and destroys the streamer.
 */
package com.ralviria.recordlib.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.util.https.HttpRequest;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StandInServer;
import stub.sink.PublishSink;

@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {
    /**
     * Base auth URI; the tests append paths such as /auth and /querydomain to it.
     */
    static final String RTC = "https://rtc.example:6001";
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Data channel and service error callbacks are ignored, so those events never enter the queue.
     */
    final RTCEngineEventListener listener = new RTCEngineEventListener() {
        public void onRegister(int c) { events.add("register " + c); }
        public void onIncomingCall(String peer) { events.add("incoming " + peer); }
        public void onCallStart(int c) { events.add("start " + c); }
        public void onCallStop(int c) { events.add("stop " + c); }
        public void onAuthFailed() { events.add("authFailed"); }
        public void onUnregister(int c) { events.add("unregister " + c); }
        public void onDataChannelConnectChange(int s) { }
        public void onServiceError() { }
    };
    KSYStreamer streamer;
    KSYHardwareStreamer hw;
    KSYStreamerConfig config;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, before any setUp issues a request.
        StandInServer.start(0).useAsProxy();
    }

    /**
     * Returns the body only if HttpRequest.get has called the listener by the time it returns;
     * otherwise body[0], and so the result, is still null.
     */
    static String get(String url) {
        final String[] body = new String[1];
        HttpRequest request = new HttpRequest();
        request.setResponseListener(new HttpResponseListener() {
            @Override
            public void onHttpResponse(HttpResponse response) {
                body[0] = response.getBody();
            }
        });
        request.get(url);
        return body[0];
    }

    @Before
    public void setUp() throws Exception {
        // a signs a call with b; b authenticates too, so its domain can be queried
        JSONObject sign = new JSONObject(get("https://rtc.example/onetone/sign?anchor=a&user=b"));
        get(RTC + "/auth?accesskey=" + sign.getString("user_url").split("accesskey=")[1]);
        // The key after accesskey= in live_url becomes a's auth string; the key from user_url was
        // used for b's /auth request above.
        KSYStreamerConfig.Builder b = new KSYStreamerConfig.Builder();
        // Tests that push replace this URL through pushTo with the sink's own port.
        b.setmUrl("rtmp://127.0.0.1:1/live/a");
        // With HARDWARE encoding, the inner streamer is cast to KSYHardwareStreamer below.
        b.setEncodeMethod(KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
        // Each RTC setter returns the config, which lets them chain on the built object.
        config = b.build().setRTCAuthURI(RTC).setRTCUID("a").setRTCUniqueName("aulive")
                .setRTCAuthString("accesskey=" + sign.getString("live_url").split("accesskey=")[1]);
        streamer = new KSYStreamer(RuntimeEnvironment.getApplication());
        streamer.setConfig(config);
        streamer.registerRTCEventListener(listener);
        hw = (KSYHardwareStreamer) streamer.ksyStreamer;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("ksy.rtc.callin");
        System.clearProperty("ksy.mic.file");
        // Only a 0 result is followed by waiting for unregister 200, so a test that already
        // unregistered does not block here on an event that never comes.
        if (streamer.unregisterRTC() == 0) expect("unregister 200", 0);
        streamer.unregisterAllEventListeners();
        streamer.onDestroy();
    }

    /** The next event, then the RTC state once the RTC thread's queued tasks are done. */
    void expect(String event, int state) throws Exception {
        assertEquals(event, events.poll(10, TimeUnit.SECONDS));
        // The future of an empty task is awaited so that the state is read only after the RTC work
        // queued ahead of it; the 10 second timeout fails the test instead of hanging it.
        hw.mRTCService.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(10, TimeUnit.SECONDS);
        assertEquals(state, hw.mRTCState.get());
    }

    @Test
    public void registerCallStopAndUnregister() throws Exception {
        // States seen in these tests: 2 once registered, 5 after an incoming call, 6 during a
        // call, and 0 when unregistered or after a failed auth.
        assertEquals(0, streamer.registerRTC());
        expect("register 200", 2);
        // With no incoming call, both answer and reject return -1.
        assertEquals(-1, streamer.answerCall());
        assertEquals(-1, streamer.rejectCall());
        // An empty unique name makes startCall return -1; no event results, since the next expect
        // sees start 200 from the later call.
        config.setRTCUniqueName("");
        assertEquals(-1, streamer.startCall("b"));
        config.setRTCUniqueName("aulive");
        assertEquals(0, streamer.startCall("b"));
        expect("start 200", 6);
        assertEquals(0, streamer.stopCall());
        expect("stop 200", 2);
        // Calling an unknown peer still returns 0; the failure arrives as start 404, and the state
        // stays at registered.
        assertEquals(0, streamer.startCall("nobody"));
        expect("start 404", 2);
        assertEquals(0, streamer.unregisterRTC());
        expect("unregister 200", 0);
    }

    /** Pushes to a new sink a microphone whose every sample is 1000; a call's peer echoes it. */
    PublishSink pushTo() throws Exception {
        File pcm = File.createTempFile("mic", ".pcm");
        pcm.deleteOnExit();
        // Two bytes make one little-endian 16-bit sample, the byte order that pushed reads back.
        Files.write(pcm.toPath(), new byte[]{(byte) 0xe8, 3, (byte) 0xe8, 3});
        System.setProperty("ksy.mic.file", pcm.getPath());
        PublishSink sink = PublishSink.start(0, Files.createTempDirectory("sink").toFile());
        streamer.updateUrl("rtmp://127.0.0.1:" + sink.getPort() + "/live/a");
        streamer.setHeadsetPlugged(true);
        return sink;
    }

    /** The first sample of each audio tag that has arrived. */
    static List<Integer> pushed(PublishSink sink) throws Exception {
        // Only the sink's first file is read, so the whole push must stay on one connection.
        byte[] flv = Files.readAllBytes(sink.getFiles().get(0).toPath());
        List<Integer> samples = new ArrayList<>();
        // Tags start at 13, after the 9-byte FLV header and the 4-byte size before the first tag.
        // Each tag is an 11-byte header, size data bytes and a 4-byte trailing size, so the next
        // starts 15 + size later; for example, 13 + 15 + 2049 = 2077. The bound keeps p + 13
        // inside the array.
        for (int p = 13, size; p + 13 < flv.length; p += 15 + size) {
            // The data size is the 24-bit big-endian value in the three bytes after the tag type.
            size = (flv[p + 1] & 255) << 16 | (flv[p + 2] & 255) << 8 | flv[p + 3] & 255;
            // Type 8 marks audio; byte p + 11 is the audio tag's own header, so the first sample
            // is the little-endian pair at p + 12 and p + 13.
            if (flv[p] == 8) samples.add(flv[p + 12] & 255 | flv[p + 13] << 8);
        }
        return samples;
    }

    @Test
    public void incomingCallIsAnsweredOrRejected() throws Exception {
        // With this property set, registering is followed by an incoming call from c, as the next
        // two expects show.
        System.setProperty("ksy.rtc.callin", "c");
        PublishSink sink = pushTo();
        streamer.registerRTC();
        expect("register 200", 2);
        expect("incoming c", 5);
        assertTrue(streamer.startStream());
        assertEquals(0, streamer.answerCall());
        expect("start 200", 6);
        Thread.sleep(1000);
        streamer.stopCall();
        expect("stop 200", 2);
        // The peer's echo is mixed in during the call; what was queued is gone within a second.
        Thread.sleep(2000);
        // Samples before stopped must peak at 2000, the microphone's 1000 plus the echo; every
        // later one must be exactly 1000.
        int stopped = pushed(sink).size();
        Thread.sleep(1000);
        List<Integer> samples = pushed(sink);
        assertEquals(2000, (int) Collections.max(samples.subList(0, stopped)));
        assertEquals(Collections.singleton(1000), new HashSet<>(samples.subList(stopped, samples.size())));
        streamer.stopStream();
        sink.close();
        // A second round registers again to check that rejecting an incoming call ends it with
        // stop 200 and returns to state 2.
        streamer.unregisterRTC();
        expect("unregister 200", 0);
        streamer.registerRTC();
        expect("register 200", 2);
        expect("incoming c", 5);
        assertEquals(0, streamer.rejectCall());
        expect("stop 200", 2);
    }

    @Test
    public void peersAudioIsMixedIntoThePushedStream() throws Exception {
        PublishSink sink = pushTo();
        streamer.registerRTC();
        expect("register 200", 2);
        assertTrue(streamer.startStream());
        Thread.sleep(1000);
        streamer.startCall("b");
        expect("start 200", 6);
        Thread.sleep(1000);
        // Stopping the stream during a call also ends the call, as the stop 200 event shows.
        assertTrue(streamer.stopStream());
        expect("stop 200", 2);
        // The file is read only after the sink has closed the connection, waiting up to ten
        // seconds.
        for (int i = 0; i < 100 && sink.getOpenConnections() > 0; i++) Thread.sleep(100);
        sink.close();
        List<Integer> samples = pushed(sink);
        // 1000 alone before the call, 1000 + its echo once the call runs (no feedback past that)
        assertTrue(samples.contains(1000));
        assertEquals(2000, (int) Collections.max(samples));
    }

    @Test
    public void anAuthReplyWithANumericTurnPortRegisters() throws Exception {
        // Feeds the handler a reply directly, without HTTP; turn_port is a JSON number here, and
        // registration still completes.
        new RtcAuthResponseHandler(hw).onHttpResponse(new HttpResponse(200, "{\"token\":\"t\",\"sip_uid\":"
                + "\"aaulive\",\"domain\":\"d\",\"turn_server\":\"d\",\"turn_port\":3478,\"turn_user\":\"u\","
                + "\"turn_password\":\"p\"}"));
        expect("register 200", 2);
    }

    @Test
    public void authRepliesOtherThan200OrMissingAFieldFail() throws Exception {
        // Each pair is an auth URI and an auth string: an unknown access key, the domain query for
        // b's sip uid baulive (b authenticated in setUp), and a host that does not exist.
        String[][] auth = {{RTC, "accesskey=unknown"}, {RTC + "/querydomain?sipuid=baulive&x=", "y"},
                {"https://nowhere.example:6001", "accesskey=k"}};
        for (String[] a : auth) {
            config.setRTCAuthURI(a[0]).setRTCAuthString(a[1]);
            // registerRTC returns 0 even when auth is going to fail; the failure comes back as
            // authFailed, with the state at 0.
            assertEquals(0, streamer.registerRTC());
            expect("authFailed", 0);
        }
    }
}
