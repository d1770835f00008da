/*
 * Drives OneToOneActivity under Robolectric against the servers that StartApp.servers starts,
 * signed in as 1001 with 2002 as the peer. Each test builds the activity as caller or callee, then
 * polls with until for a UI or RTC state to appear. The peer's side is acted out by fetching URLs
 * through peer and by sending or receiving IM messages. The IM sent queue is drained before each
 * test, so a test sees only the messages its own activity sent.
 */
package com.welvivel.ilvb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivel.ilvb.avsdk.onetoone.OneToOneActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Signed in as 1001 (StartApp's user); the peer is 2002. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneActivityTest {
    /**
     * Set by start and torn down in stop, so every test must call start before it ends.
     */
    ActivityController<OneToOneActivity> controller;
    OneToOneActivity activity;

    @Before
    public void servers() throws Exception {
        StartApp.servers();
        while (RongIMClient.getInstance().pollSent() != null) ;
    }

    OneToOneActivity start(boolean creater) {
        // StartApp.intent parses the extras: the creator flag becomes a boolean and both uids stay
        // strings.
        controller = Robolectric.buildActivity(OneToOneActivity.class, StartApp.intent(OneToOneActivity.class,
                "GET_UID_KEY=1001,IS_CREATER_KEY=" + creater + ",TARGET_UID_KEY=2002")).setup();
        return activity = controller.get();
    }

    @After
    public void stop() {
        // Cleared so that a call-in uid set by one test does not reach the next one.
        System.clearProperty("ksy.rtc.callin");
        controller.pause().stop().destroy();
    }

    void until(BooleanSupplier done) throws InterruptedException {
        // Each round checks the condition, runs pending main-looper tasks and sleeps 20 ms, and
        // the test fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stand-in server's reply, sent as the peer's app would. */
    public static String peer(String url) throws Exception {
        // Reads the whole body and decodes it with the platform default charset.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    boolean chronometerRuns() {
        // Reads the chronometer's mStarted field by reflection.
        return ReflectionHelpers.getField(activity.chronometer, "mStarted");
    }

    @Test
    public void creatorAnswersSignsRegistersAndCalls() throws Exception {
        start(true);
        // 2002 signed in to the same call and registered with the RTC service, so the call finds it.
        String sign = peer("https://rtc.example/onetone/sign?anchor=1001&user=2002");
        // The regex keeps only the query string of the user_url field in the sign reply, so the
        // auth request carries the signed parameters.
        peer("https://rtc.example:6001/auth?" + sign.replaceAll(".*user_url\":\"[^?]*\\?([^\"]*)\".*", "$1"));
        View answer = activity.findViewById(R.id.anser_call);
        // The answer button must become visible before it can be clicked.
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return answer.getVisibility() == View.VISIBLE;
            }
        });
        answer.performClick();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.rtcHelper.is_linkingRtc;
            }
        });
        // After answering, the helper is registered and linked to 2002, the chronometer runs and
        // the calling views are hidden.
        assertTrue(activity.rtcHelper.is_register);
        assertEquals("2002", activity.rtcHelper.linking_uid);
        assertTrue(chronometerRuns());
        assertEquals(View.GONE, activity.call_root_views.getVisibility());
    }

    @Test
    public void calleeInvitesAnswersTheCallAndAHangupEndsIt() throws Exception {
        // With ksy.rtc.callin set to 2002, the test expects a call in from 2002 after the invite
        // is sent.
        System.setProperty("ksy.rtc.callin", "2002");
        start(false);
        // A one-element array lets the anonymous supplier hand the polled message back to the
        // test.
        Message[] invite = new Message[1];
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return (invite[0] = RongIMClient.getInstance().pollSent()) != null;
            }
        });
        assertEquals("2002", invite[0].getTargetId());
        // The invite goes to 2002 and is marked by the extra 1v1:invite.
        assertEquals("1v1:invite", invite[0].getContent().getExtra());
        // 2002 calls in; answered, the stream runs and the call starts.
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ReflectionHelpers.<Boolean>getField(activity.streamerFragment.mStreamer, "isStreaming");
            }
        });
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return chronometerRuns();
            }
        });

        TextMessage hangup = TextMessage.obtain("bye");
        hangup.setExtra("1v1:hangup");
        // A hangup is a text message whose extra is 1v1:hangup. Receiving it must finish the
        // activity and drop the RTC link.
        RongIMClient.getInstance().receive(new Message("1001", "2002", hangup));
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.isFinishing();
            }
        });
        assertFalse(activity.rtcHelper.is_linkingRtc);
    }

    @Test
    public void aSignReplyOf503ShowsItsMessageAndCloses() throws Exception {
        // 2002 signs with 3003 first, so the 503 this test expects when 1001 is paired with 2002
        // must end in the server's message being shown and the activity closing.
        peer("https://rtc.example/onetone/sign?anchor=2002&user=3003");
        start(false);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return activity.isFinishing();
            }
        });
        View toast = ShadowToast.getLatestToast().getView();
        // The toast's message is the text of its view's first child.
        assertEquals("2002 is in another one-to-one call", ((TextView) ((ViewGroup) toast).getChildAt(0)).getText());
    }
}
