/*
 * Exercises how the app handles messages on its chat socket. MainActivity starts with user 1001
 * pointed at a ChatServer, and each test injects JSON as if from 2002 or the server. It then polls
 * the message database, notifications, broadcasts, dialogs or what the server received. start
 * waits for Utils.isSocketLogin before a test runs, and stop shuts the socket manager down and
 * closes the server.
 */
package com.welvivel.ilvb.msg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.home.MainActivity;
import com.welvivel.ilvb.msg.dbhelper.DBChatLstManager;
import com.welvivel.ilvb.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.ilvb.msg.entity.DBChatLstEntity;
import com.welvivel.ilvb.msg.entity.DBChatMsgEntity;
import com.welvivel.ilvb.msg.socket.SocketManager;
import com.welvivel.ilvb.msg.tool.SharedPreferenceTool;
import com.welvivel.ilvb.msg.tool.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.chat.ChatServer;
import stub.server.StandInServer;

/** The app starts signed in as 1001 with its chat socket on the stand-in server; 2002 writes. */
@RunWith(RobolectricTestRunner.class)
public class DealSocketMsgTest {
    /**
     * The key under which the message tables file the conversation between 1001 and 2002.
     */
    private static final String MID = "1001_2002";
    private ChatServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = new ChatServer(0);
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it is reset before launch. Otherwise a value left true by an
        // earlier test would let the wait below pass at once.
        Utils.isSocketLogin = false;
        // The stored user holds only the uid and the chat server's address and port.
        SharedPreferenceTool.getInstance().saveString(AULiveApplication.USER_INFO_KEY,
                "{\"uid\":\"1001\",\"sip\":\"127.0.0.1\",\"sport\":\"" + server.getPort() + "\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return Utils.isSocketLogin;
            }
        });
    }

    @After
    public void stop() throws Exception {
        SocketManager.getInstance(app).shutdown();
        server.close();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, running main-looper tasks between checks, and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void inject(String json) {
        // Turns every single quote into a double quote, so the text itself cannot contain an
        // apostrophe. Fails the test if the server cannot deliver to 1001.
        assertTrue(server.inject("1001", json.replace('\'', '"')));
    }

    private void priv(String id, String text, int time) {
        // Builds a private text message from 2002 to 1001 with the given id, text and time, from
        // sender Bob with face f.png.
        inject("{'type':'priv','id':'" + id + "','uid':2002,'recv':1001,'msg_type':1,'data':{'msg':'"
                + text + "'},'time':" + time + ",'face':'f.png','nickname':'Bob'}");
    }

    private boolean stored(String id) {
        // True once a message with this id is stored in the 1001_2002 conversation.
        return MsgDetailDBManager.getInstance().checkIsPrivChatMsg(id, MID);
    }

    private DBChatLstEntity row(String mid) {
        // The conversation-list row for mid as seen by 1001, or null before one exists.
        return DBChatLstManager.getInstance().getCacheEntity(mid, "1001");
    }

    @Test
    public void privateMessageIsStoredCountedAndNotifiedAndItsRepeatDropped() throws Exception {
        // m1 is injected twice. The repeat must be dropped, so the unread total ends at 2 for m1
        // and m2, not 3.
        priv("m1", "hi", 100);
        priv("m1", "hi", 100);
        priv("m2", "yo", 200);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stored("m2");
            }
        });
        // m1 was injected before m2, so it is checked only after m2 is stored.
        assertTrue(stored("m1"));
        assertEquals(2, DBChatLstManager.getInstance().getChatRoomNewMsgTotal(MID, 1001));
        // Notification 100 carries the newest message, naming sender Bob and the text yo.
        assertEquals("Bob发来消息：yo", notification().tickerText.toString());
        List<String> actions = new ArrayList<>();
        // Collects the action of every broadcast the app sent, so both update actions can be
        // checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        assertTrue(actions.contains("com.welvivel.jiesihuo.update.fragment_ui"));
        assertTrue(actions.contains("com.welvivel.jiesihuo.update.chatmsg.total.msg"));
    }

    private Notification notification() {
        // The notification posted with id 100, or null before one exists.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
    }

    @Test
    public void messageFromUid10000IsNotifiedInTheSystemLayout() throws Exception {
        // Sender uid 10000 has no nickname, and its notification must use the city_love_nofication
        // layout.
        inject("{'type':'priv','id':'s1','uid':10000,'recv':1001,'msg_type':1,'data':{'msg':'hi'},"
                + "'time':1,'face':'f.png'}");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return notification() != null;
            }
        });
        assertEquals(R.layout.city_love_nofication, notification().contentView.getLayoutId());
    }

    private String nextSent() throws InterruptedException {
        String[] sent = new String[1];
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // nextReceived gives null while nothing new has arrived, so this waits for the
                // client's next write.
                return (sent[0] = server.nextReceived()) != null;
            }
        });
        return sent[0];
    }

    @Test
    public void syncTimeReachesServerAfterSyncMsgSizeMessages() throws Exception {
        // The test name calls the second argument syncMsgSize. With 2, the server must receive
        // nothing after one message, and after the second it must get a synctime carrying 200, the
        // latest message time.
        AULiveApplication.dealSocketMsg.setNotification(true, 2);
        priv("m1", "hi", 100);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stored("m1");
            }
        });
        assertNull(server.nextReceived());
        priv("m2", "yo", 200);
        assertEquals("{\"time\":200,\"uid\":1001,\"type\":\"synctime\"}", nextSent());
    }

    @Test
    public void syncTimeReachesServerThoughAReadAndAVisitArriveWithinTheBatch() throws Exception {
        AULiveApplication.dealSocketMsg.setNotification(true, 2);
        priv("m1", "hi", 100);
        // A read and a visit between the two private messages must not stop the synctime from
        // following m2.
        inject("{'type':'read','uid':2002,'recv':1001}");
        inject("{'type':'visit'}");
        priv("m2", "yo", 200);
        assertEquals("{\"time\":200,\"uid\":1001,\"type\":\"synctime\"}", nextSent());
    }

    @Test
    public void privateGroupAndReadMessagesWhileSignedOutAreDropped() throws Exception {
        // Clearing the stored user signs 1001 out. The visit is injected last and sets
        // isShowNewVistor, so waiting for that flag stands as the sign that the three messages
        // before it were handled.
        SharedPreferenceTool.getInstance().saveString(AULiveApplication.USER_INFO_KEY, "");
        Utils.isShowNewVistor = false;
        priv("m1", "hi", 100);
        inject("{'type':'group','id':'g1','mid':'g9','uid':2002,'msg_type':1,'data':{'msg':'hi'},'time':5}");
        inject("{'type':'read','uid':2002,'recv':1001}");
        inject("{'type':'visit'}");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return Utils.isShowNewVistor;
            }
        });
        assertFalse(stored("m1"));
    }

    @Test
    public void acknowledgementMarksStoredMessageSent() throws Exception {
        // A message with lid L1 is stored in send state 1. Sending it through the socket must
        // bring an acknowledgement that moves it to state 2.
        DBChatMsgEntity mine = new DBChatMsgEntity();
        mine.setLid("L1");
        mine.setSendState(1);
        MsgDetailDBManager.getInstance().insertChatMsgToDb(mine, MID);
        SocketManager.getInstance(app).sendMsg("{\"type\":\"priv\",\"lid\":\"L1\",\"uid\":1001,"
                + "\"recv\":2002,\"msg_type\":1,\"data\":{\"msg\":\"hey\"}}");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return MsgDetailDBManager.getInstance().getCurrChatEntity("L1", MID).getSendState() == 2;
            }
        });
    }

    @Test
    public void readMessageMarksConversationRead() throws Exception {
        priv("m1", "hi", 100);
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return row(MID) != null;
            }
        });
        // A new conversation row starts unread at 0, and a read message from 2002 must set it to
        // 1.
        assertEquals(0, row(MID).getIs_read());
        inject("{'type':'read','uid':2002,'recv':1001}");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return row(MID).getIs_read() == 1;
            }
        });
    }

    @Test
    public void groupMessageWithoutFaceFetchesGroupInfo() throws Exception {
        // A separate HTTP server on a free port serves group g9's name Fans and face g.png, and
        // the app's HTTP goes through it as a proxy.
        StandInServer http = StandInServer.start(0);
        http.addGroup("g9", "Fans", "g.png");
        http.useAsProxy();
        try {
            // This group message carries no face, so the app must fetch the group info and fill
            // the row's face and nickname.
            inject("{'type':'group','id':'g1','mid':'g9','uid':2002,'msg_type':1,'data':{'msg':'hi'},"
                    + "'time':5,'send_nickname':'Bob'}");
            until(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return row("g9") != null && "g.png".equals(row("g9").getFace());
                }
            });
            assertEquals("Fans", row("g9").getNickname());
        } finally {
            // Clears the proxy properties so later tests stop routing HTTP through this server,
            // which is about to stop.
            System.clearProperty("http.proxyHost");
            System.clearProperty("https.proxyHost");
            http.stop();
        }
    }

    @Test
    public void kickoutDialogOkClearsStoredUser() throws Exception {
        // A kickout carrying msg bye must open a dialog that shows that text.
        inject("{'type':'kickout','msg':'bye'}");
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("bye", ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        // Pressing OK must leave an empty stored user and a scheduled alarm.
        assertEquals("", SharedPreferenceTool.getInstance().getString(AULiveApplication.USER_INFO_KEY, null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void afterKickoutOkTheSocketIsClosedAndAMessageIsNotHandled() throws Exception {
        // Runs the kickout flow first, then waits until the server can no longer deliver to 1001,
        // which shows the app has closed its socket.
        kickoutDialogOkClearsStoredUser();
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !server.inject("1001", "{}");
            }
        });
        // A further private message cannot be delivered at all, so the app never gets to handle
        // it.
        assertFalse(server.inject("1001", "{\"type\":\"priv\",\"id\":\"m9\",\"uid\":2002,\"recv\":1001}"));
    }
}
