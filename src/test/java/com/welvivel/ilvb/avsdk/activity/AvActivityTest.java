/*
 * Runs AvActivity as StartApp launches it, as uid 1001 with vdoid 1500, and checks its push URL,
 * its preview once init is done, and when it restarts the stream. Each test gets a room built in
 * start. stop unregisters RTC, destroys the room, and then polls the sign endpoint until pairing
 * 1001 with 2002 no longer answers 503. That way the next test does not meet a session this room
 * left open.
 */
package com.welvivel.ilvb.avsdk.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.welvivel.ilvb.OneToOneActivityTest;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.StartApp;
import com.welvivel.ilvb.avsdk.activity.rtchelper.StreamerFragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The live room started as StartApp starts it: user 1001 pushes to the sink as uid 1001. */
@RunWith(RobolectricTestRunner.class)
public class AvActivityTest {
    private ActivityController<AvActivity> room;
    private StreamerFragment fragment;
    /**
     * Becomes true once unregisterRTC has returned 0, so a test that already unregistered is not
     * unregistered again in stop.
     */
    private boolean unregistered;

    @Before
    public void start() throws Exception {
        StartApp.servers();
        room = Robolectric.buildActivity(AvActivity.class,
                StartApp.intent(AvActivity.class, "GET_UID_KEY=1001,GET_VDOID_KEY=1500L")).setup();
        fragment = room.get().streamerFragment;
    }

    @After
    public void stop() throws Exception {
        unregister();
        room.pause().stop().destroy();
        // The room closed the session it signed (1001|1001), so 1001 may sign with 2002.
        for (long end = System.currentTimeMillis() + 10000; OneToOneActivityTest.peer(
                "https://rtc.example/onetone/sign?anchor=1001&user=2002").contains("503"); Thread.sleep(20)) {
            assertTrue("session still open", System.currentTimeMillis() < end);
        }
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Runs main-looper tasks between 20 ms sleeps and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** unregisterRTC is 0 only once registered. */
    private void unregister() throws InterruptedException {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The short-circuit stops unregisterRTC from being called again after its first 0.
                // A non-zero result is retried on the next round.
                return unregistered || (unregistered = fragment.mStreamer.unregisterRTC() == 0);
            }
        });
    }

    @Test
    public void pushUrlIsUpLiveUrlUidAndVdoid() {
        // The expected URL is upLiveUrl followed by /1001 and ?vdoid=1500. The fragment's field
        // and the streamer's config must both hold it.
        String url = "rtmp://127.0.0.1:" + StartApp.sink.getPort() + "/live/1001?vdoid=1500";
        assertEquals(url, fragment.live_url);
        assertEquals(url, fragment.mStreamer.getConfig().getUrl());
    }

    @Test
    public void initDoneShowsPreviewAndRegistersRtc() throws Exception {
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The video surface going GONE marks init as done, after which the camera preview
                // and its layout must be visible.
                return room.get().mVideoSurfaceView.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, fragment.mCameraPreview.getVisibility());
        assertEquals(View.VISIBLE, room.get().findViewById(R.id.camera_preview_ly).getVisibility());
        unregister();
    }

    @Test
    public void connectBreakRestartsStreamOnceResumedOpenCameraFailDoesNot() throws Exception {
        // -1007 is raised while paused, so no stream may start: after 2.5 s the sink still has no
        // file. After resume the restart must produce exactly one file.
        room.pause();
        StreamStatusEventHandler.getInstance().emitEvent(-1007, 0, 0, "");
        Thread.sleep(2500);
        assertEquals(0, StartApp.sink.getFiles().size());
        room.resume();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StartApp.sink.getFiles().size() == 1;
            }
        });
        // -2001 must not start another stream: after 2.5 s the sink still holds one file.
        StreamStatusEventHandler.getInstance().emitEvent(-2001, 0, 0, "");
        Thread.sleep(2500);
        assertEquals(1, StartApp.sink.getFiles().size());
    }
}
