/*
 * Launches any activity under Robolectric against local servers and prints what it produced,
 * driven by system properties. Its servers and intent helpers are shared with the other tests.
 * servers starts a publish sink, an HTTP server used as the app's proxy and a chat server, stores
 * 1001 as the signed-in user and registers listeners that append to heard. start then ticks the
 * main looper for the chosen number of seconds and injects one chat message once delivery
 * succeeds. It finally prints the visible views, notifications, heard events and sent IM messages.
 */
package com.welvivel.ilvb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.welvivel.ilvb.msg.tool.SharedPreferenceTool;

import java.nio.file.Files;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import stub.chat.ChatServer;
import stub.server.StandInServer;
import stub.sink.PublishSink;

/**
 * mvn -q test -Dtest=StartApp -Dstart.activity=CLASS -Dstart.seconds=N [-Dstart.extras=K=V,...]
 * (12L a long, true/false a boolean, else a String); signed in as 1001, whose chat socket gets
 * start.inject (default: a message from 2002) once logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A copy-on-write list, so listeners can add to it while start iterates it without a
     * ConcurrentModificationException, and entries stay in the order they arrived.
     */
    public static final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by servers. Tests read its port and count the files it has received.
     */
    public static PublishSink sink;
    /**
     * Its port goes into the stored user, and start injects the chat message through it.
     */
    public static ChatServer chat;
    /**
     * A dynamic proxy that records every RTC callback's method name and arguments in heard and
     * returns null.
     */
    static RTCEngineEventListener rtc = (RTCEngineEventListener) Proxy.newProxyInstance(StartApp.class.getClassLoader(),
            new Class<?>[]{RTCEngineEventListener.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    heard.add("rtc " + method.getName() + Arrays.toString(args));
                    return null;
                }
            });

    /** The stand-in servers, the user 1001 as the login screen keeps it, a back and a front camera. */
    public static void servers() throws Exception {
        // Port 0 lets the OS pick a free port, and received streams go to a fresh temporary
        // directory.
        sink = PublishSink.start(0, Files.createTempDirectory("sink").toFile());
        // The HTTP server is given the sink's address, and useAsProxy routes the app's HTTP
        // traffic through it.
        StandInServer server = StandInServer.start(0, "127.0.0.1:" + sink.getPort());
        server.useAsProxy();
        server.addUser("1001", "Ann", "f.png");
        server.addUser("2002", "Bob", "b.png");
        chat = new ChatServer(0);
        // Saves user 1001 in the form the login screen keeps it. upLiveUrl points pushes at the
        // sink, and sip and sport point the chat socket at the chat server.
        SharedPreferenceTool.getInstance().saveString(AULiveApplication.USER_INFO_KEY, "{\"uid\":\"1001\","
                + "\"nickname\":\"Ann\",\"face\":\"f.png\",\"upLiveUrl\":\"rtmp://127.0.0.1:" + sink.getPort()
                + "/live\",\"sip\":\"127.0.0.1\",\"sport\":\"" + chat.getPort() + "\"}");
        // Camera ids 0 and 1 get facing 0 and 1, which Camera.CameraInfo defines as back and
        // front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Each stream status event is recorded as its what, arg1, arg2 and extra.
        StreamStatusEventHandler.getInstance().addOnStatusListener(new OnStatusListener() {
            @Override
            public void onStatus(int what, int arg1, int arg2, String extra) {
                heard.add("status " + what + " " + arg1 + " " + arg2 + " " + extra);
            }
        });
        NativeRTC.registerEventListener(rtc);
    }

    public static Intent intent(Class<?> screen, String extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (String pair : extras.split(",")) {
            // The key ends at the first '=', so a value may itself contain '='. Pairs are split on
            // commas, so a value can never contain one.
            String key = pair.substring(0, pair.indexOf('=')), v = pair.substring(key.length() + 1);
            // A trailing L marks a long: 1500L is stored as the long 1500, and -3L as -3.
            if (v.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(v.substring(0, v.length() - 1)));
            } else if (v.matches("true|false")) {
                intent.putExtra(key, Boolean.parseBoolean(v));
            } else {
                intent.putExtra(key, v);
            }
        }
        return intent;
    }

    @Test
    public void start() throws Exception {
        servers();
        Class<? extends Activity> screen = Class.forName(System.getProperty("start.activity",
                "com.welvivel.ilvb.avsdk.activity.AvActivity")).asSubclass(Activity.class);
        String inject = System.getProperty("start.inject", "{\"type\":\"priv\",\"id\":\"s1\",\"uid\":2002,\"recv\":"
                + "1001,\"msg_type\":1,\"data\":{\"msg\":\"hello\"},\"time\":1,\"nickname\":\"Bob\",\"face\":\"f.png\"}");
        // The default extras sign in as 1001 with a video id equal to the current Unix time in
        // seconds, passed as a long.
        Activity activity = Robolectric.buildActivity(screen, intent(screen, System.getProperty("start.extras",
                "GET_UID_KEY=1001,GET_VDOID_KEY=" + System.currentTimeMillis() / 1000 + "L"))).setup().get();
        // Ten ticks per second: each tick advances the main looper's clock by 100 ms and also
        // sleeps 100 ms of real time for the socket and server threads.
        for (int tick = 0; tick < 10 * Integer.getInteger("start.seconds", 10); tick++) {
            // inject is retried every tick until the chat server accepts it. It is then set to
            // null, so the message is sent only once.
            if (inject != null && chat.inject("1001", inject)) {
                heard.add("chat server injected " + inject);
                inject = null;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("screen of " + screen.getSimpleName() + ":");
        print(activity.findViewById(android.R.id.content), "  ");
        for (StatusBarNotification n : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            System.out.println("  notification: " + n.getNotification().tickerText);
        }
        for (String line : heard) {
            System.out.println(line);
        }
        // Drains the IM sent queue, printing the target and extra of each message.
        for (Message m; (m = RongIMClient.getInstance().pollSent()) != null; ) {
            System.out.println("IM to " + m.getTargetId() + ": " + m.getContent().getExtra());
        }
    }

    /**
     * Prints only visible views, so a hidden group hides its whole subtree. A view with a positive
     * id shows its resource entry name, a text view shows its text, and each level is indented two
     * more spaces.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName()
                    + (view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
