/*
 * Turns each message the socket layer delivers into app state. Control-type messages set flags in
 * Utils, log, or open a kickout or login-elsewhere dialog; read receipts and visitor notices
 * update the database or flags and send broadcasts. Private and group messages take one of two
 * paths: without a lid they are incoming messages, stored as a chat-list row plus a message row
 * and then notified; with a lid they confirm the user's own send and mark the pending rows as
 * sent. The object holds shared state that callers set before messages arrive: notifyContext for
 * broadcasts, services and the socket; isNotification and syncMsgSize through setNotification.
 * startSocket registers this same object as the socket's receive listener.
 */
package com.welvivel.ilvb.msg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.jack.lib.AppException;
import com.jack.lib.net.RequestInformation;
import com.jack.lib.net.callback.JsonCallback;
import com.jack.lib.net.callback.StringCallback;
import com.jack.utils.JsonParser;
import com.jack.utils.MobileConfig;
import com.jack.utils.Trace;
import com.jack.utils.UrlHelper;
import com.welvivel.ilvb.AULiveApplication;
import com.welvivel.ilvb.ActivityStackManager;
import com.welvivel.ilvb.R;
import com.welvivel.ilvb.entity.LoginUserEntity;
import com.welvivel.ilvb.home.AULiveHomeActivity;
import com.welvivel.ilvb.home.MainActivity;
import com.welvivel.ilvb.login.LoginActivity;
import com.welvivel.ilvb.msg.dbhelper.DBChatLstManager;
import com.welvivel.ilvb.msg.dbhelper.GroupMsgDBManger;
import com.welvivel.ilvb.msg.dbhelper.MsgDetailDBManager;
import com.welvivel.ilvb.msg.entity.DBChatLstEntity;
import com.welvivel.ilvb.msg.entity.DBChatMsgEntity;
import com.welvivel.ilvb.msg.entity.MsgAllUserInfoEntity;
import com.welvivel.ilvb.msg.socket.EnumMsgType;
import com.welvivel.ilvb.msg.socket.OnMsgReceiveListener;
import com.welvivel.ilvb.msg.socket.SocketManager;
import com.welvivel.ilvb.msg.socket.entity.BaseSocketEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketGroupEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketPrivEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketReadEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketSyncTimeEntity;
import com.welvivel.ilvb.msg.tool.SharedPreferenceTool;
import com.welvivel.ilvb.msg.tool.Utils;
import com.welvivel.ilvb.views.CustomDialog;
import com.welvivel.ilvb.views.CustomDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理收到socket 的消息
 */
public class DealSocketMsg implements OnMsgReceiveListener {
    /**
     * Context used for every broadcast, system service lookup, notification and SocketManager
     * call; the priv and group sync branches, sendSyncTime and startNotification call it without a
     * null check, so it has to be set before messages arrive.
     */
    private Context notifyContext;
    /**
     * Size of the batch of priv and group messages after which one sync-time report is sent; with
     * a value of 3, a report goes out after every third such message.
     */
    private int syncMsgSize;
    /**
     * Number of priv and group messages counted since the last sync-time report; it is set back to
     * 0 each time it reaches syncMsgSize.
     */
    private int count;
    /**
     * When false, incoming messages still go to the database, but startNotification is skipped and
     * no fragment_ui broadcast is sent; starts as true.
     */
    private boolean isNotification = true;

    /**
     * Sets both values together and leaves count untouched, so a batch already under way keeps its
     * count under the new size.
     */
    public void setNotification(boolean isNotification, int syncMsgSize) {
        this.isNotification = isNotification;
        this.syncMsgSize = syncMsgSize;
    }

    /**
     * Must be called before startSocket, because startSocket passes notifyContext to
     * SocketManager.getInstance.
     */
    public void setNotifyContext(Context notifyContext) {
        this.notifyContext = notifyContext;
    }

    /**
     * Dispatches on the entity's message type; each case casts entity to the subclass for that
     * type, so the type field and the concrete class must agree, or a ClassCastException is
     * thrown.
     */
    @Override
    public void onMsgReceived(BaseSocketEntity entity, String content) {
        // count rises only for the priv and group messages handled below, where it is compared
        // with syncMsgSize. When syncMsgSize is 0, count stays 0 and count == syncMsgSize holds
        // for every priv or group message, so each one sends a sync time and a refresh broadcast.
        switch (entity.getType()) {
            // A login reply sets both connection flags; no other case here sets them back.
            case login:
                Utils.isSocketConnected = true;
                Utils.isSocketLogin = true;
                Trace.d("登录 content:" + content);
                break;
            // quit, enter and out are only logged.
            case quit:
                Trace.d("退出  content:" + content);
                break;
            case enter:
                Trace.d("进入  content:" + content);
                break;
            case out:
                Trace.d("退出  content:" + content);
                break;
            // The text shown in the dialog comes from the server's kickout message.
            case kickout:// 踢人了
                SocketKickoutEntity kickoutEntity = (SocketKickoutEntity) entity;
                showKickoutDialog(kickoutEntity.getMsg());
                break;
            case reconn:// 多点登录
                // The flag is set before the dialog is attempted, so it stays true even when no
                // activity can show the dialog.
                Utils.isAgainLogin = true;
                Trace.d("多点登录  content:" + content);
                showAgainLoginDialog();
                break;
            case priv:
                // With NO_MSG_RECIEVED_KEY set, or with no user signed in, the private message is
                // not stored or counted and no sync is sent.
                if (!SharedPreferenceTool.getInstance().getBoolean(
                        SharedPreferenceTool.NO_MSG_RECIEVED_KEY, false)
                        && AULiveApplication.getUserInfo() != null) {
                    Trace.d("priv content:" + content);
                    dealPrivChat(entity);
                    // count grows after dealPrivChat returns, even when that method dropped the
                    // message as a duplicate or as belonging to another user. Example with
                    // syncMsgSize 2: the first message makes count 1 and is only logged; the
                    // second makes count 2, which matches, so the sync is sent and count goes back
                    // to 0.
                    if (syncMsgSize > 0) {
                        count++;
                    }
                    if (count == syncMsgSize) {
                        // Both this log line and sendSyncTime parse the uid with Integer.parseInt,
                        // so a non-numeric uid throws NumberFormatException here.
                        Trace.d("同步到 count:"
                                + syncMsgSize
                                + " 同步时间："
                                + DBChatLstManager.getInstance()
                                .getChatServerTime(
                                        Integer.parseInt(AULiveApplication
                                                .getUserInfo().getUid())));
                        // count is reset before the report is sent, so the next batch counts from
                        // zero even if sending fails.
                        count = 0;
                        sendSyncTime();
                        // refresh_ui is sent as a plain broadcast, without the package restriction
                        // that sendAppBroadcast adds.
                        Intent intent = new Intent(
                                "com.welvivel.jiesihuo.refresh_ui");
                        notifyContext.sendBroadcast(intent);
                    } else {
                        Trace.d("count:" + count + " syncMsgSize:"
                                + syncMsgSize);
                    }
                }

                break;
            case group:
                if (!SharedPreferenceTool.getInstance().getBoolean(
                        SharedPreferenceTool.NO_MSG_RECIEVED_KEY, false)
                        && AULiveApplication.getUserInfo() != null) {
                    Trace.d("group content:" + content);
                    // Group messages increment the same count as private ones, so one batch can
                    // mix both kinds.
                    dealGroupChat(entity);
                    if (syncMsgSize > 0) {
                        count++;
                    }
                    if (count == syncMsgSize) {
                        Trace.d("同步到 count:"
                                + syncMsgSize
                                + " 同步时间："
                                + DBChatLstManager.getInstance()
                                .getChatServerTime(
                                        Integer.parseInt(AULiveApplication
                                                .getUserInfo().getUid())));
                        count = 0;
                        sendSyncTime();
                        Intent intent = new Intent(
                                "com.welvivel.jiesihuo.refresh_ui");
                        notifyContext.sendBroadcast(intent);
                    } else {
                        Trace.d("count:" + count + " syncMsgSize:"
                                + syncMsgSize);
                    }
                }
                break;
            case read:
                // A read receipt means the other side has read the conversation between recv and
                // uid.
                Trace.d("read content:" + content);
                if (AULiveApplication.getUserInfo() == null) {
                    break;// 用户还没有登录
                }
                SocketReadEntity readEntity = (SocketReadEntity) entity;
                // The id is built from recv and uid with the same Utils.getChatMid call that
                // dealPrivChat uses, so it matches the row stored for that private chat.
                String chatId = Utils.getChatMid("" + readEntity.getRecv(), ""
                        + readEntity.getUid());
                // The database row is marked read first; the cached entity fetched next then
                // reflects the stored state before it is changed in memory.
                DBChatLstManager.getInstance().updateReadState(chatId,
                        AULiveApplication.getUserInfo().getUid());
                DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
                        .getCacheEntity(chatId,
                                AULiveApplication.getUserInfo().getUid());
                // The entity is changed only in memory: sendState 2 and is_read 1, with sendUid
                // set to the receipt's recv. The broadcast extra carries these values to the list
                // fragment.
                if (chatRoomEntity != null) {
                    chatRoomEntity.setMid(chatId);
                    chatRoomEntity.setSendState(2);
                    chatRoomEntity.setIs_read(1);
                    chatRoomEntity.setSendUid(readEntity.getRecv());
                    Trace.d("用户 已经读取了 sendstate  sdfsf send succ");
                    Intent intent2 = new Intent(
                            "com.welvivel.jiesihuo.update.read_state_fragment");
                    intent2.putExtra(
                            "RECEIVER_UPDATE_READ_ENTITY",
                            chatRoomEntity);
                    if (notifyContext != null) {
                        sendAppBroadcast(intent2);
                    }
                }
                // The individual message rows of the conversation are marked read as well. The
                // broadcast that follows carries no extras.
                MsgDetailDBManager.getInstance().updatePartReadState(chatId);
                if (notifyContext != null) {
                    notifyContext
                            .sendBroadcast(new Intent(
                                    "com.welvivel.jiesihuo.update.read_state"));
                }
                break;

            case visit:// 新访客
                // The flag stays set for the UI to read later, even when notifyContext is null and
                // no broadcast is sent.
                Utils.isShowNewVistor = true;
                if (notifyContext != null) {
                    notifyContext.sendBroadcast(new Intent(
                            "com.welvivel.jiesihuo.new.vistor"));
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reads the server time stored for the current user in DBChatLstManager and sends it as a
     * synctime message, serialized to JSON, over the socket. It needs a logged-in user with a
     * numeric uid; its only callers are the priv and group branches, which check for a user first.
     */
    private void sendSyncTime() {
        SocketSyncTimeEntity entity = new SocketSyncTimeEntity();
        entity.setTime(DBChatLstManager.getInstance().getChatServerTime(
                Integer.parseInt(AULiveApplication.getUserInfo().getUid())));
        entity.setUid(Integer.parseInt(AULiveApplication.getUserInfo().getUid()));
        entity.setType(EnumMsgType.synctime);
        SocketManager.getInstance(notifyContext).sendMsg(
                JsonParser.serializeToJson(entity));
    }

    /**
     * Limits the broadcast to this app's own package, so only the app's receivers get the chat
     * entities in the extras; notifyContext must not be null.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(notifyContext.getPackageName());
        notifyContext.sendBroadcast(intent);
    }

    /**
     * Builds one status-bar notification for a new private or group message. It does nothing when
     * NEW_MSG_NOTICE_KEY is off; that key defaults to on.
     */
    private void startNotification(DBChatLstEntity entity, String mid) {
        if (SharedPreferenceTool.getInstance().getBoolean(
                SharedPreferenceTool.NEW_MSG_NOTICE_KEY, true)) {
            Trace.d("socket isapponforeground:"
                    + Utils.isAppOnForeground(notifyContext) + " activity:");
            // 提示点击跳转
            NotificationManager mNotifMan = (NotificationManager) notifyContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent;

            // With no current activity, the tap opens the home activity with the chat id and
            // entity as extras. Otherwise it opens the group chat screen when chatType is 1, and
            // the private chat screen for any other value.
            if (ActivityStackManager.getInstance().getCurrentActivity() == null) {
                intent = new Intent(notifyContext, AULiveHomeActivity.class);
                intent.putExtra("INTENT_MSG_ID_KEY", mid);
                intent.putExtra("INTENT_FRIEND_USERINFO_KEY", entity);
                Trace.d("ActivityStackManager is null");
            } else {
                Trace.d("ActivityStackManager is not null");
                // 判断 是否是 群聊
                if (entity.getChatType() == 1) {
                    intent = new Intent(notifyContext,
                            GroupChatMsgActivity.class);
                } else {
                    intent = new Intent(notifyContext, ChatMsgActivity.class);
                }
                intent.putExtra("INTENT_MSG_ID_KEY", mid);
                intent.putExtra("INTENT_FRIEND_USERINFO_KEY", entity);
            }
            // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras, so tapping the notification opens the chat of the latest
            // message.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    notifyContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // 创建通知
            Notification notification = new Notification();
            // Lights are requested and the notification is removed once tapped.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Vibration and sound each follow their own preference, both on by default. The sound
            // is a raw resource addressed by an android.resource URI built from the package name.
            if (SharedPreferenceTool.getInstance().getBoolean(
                    "VIBRATE_NOTIFY_KEY", true)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (SharedPreferenceTool.getInstance().getBoolean(
                    "VOICE_NOTIFY_KEY", true)) {
                notification.sound = Uri.parse("android.resource://"
                        + MobileConfig.getMobileConfig(notifyContext)
                        .getPackageName() + "/" + R.raw.msg_notify);
                Trace.d("msg play sound");
            }
            // Messages from uid 10000 use the custom layout titled with the app name instead of
            // the sender.
            if (entity.getSendUid() == 10000) {
                notification.icon = R.drawable.ic_launcher;
                notification.when = System.currentTimeMillis();
                RemoteViews remoteView = new RemoteViews(
                        notifyContext.getPackageName(),
                        R.layout.city_love_nofication);
                remoteView.setImageViewResource(R.id.notificationIcon,
                        R.drawable.ic_launcher);
                remoteView.setTextViewText(R.id.systemTitleTv,
                        Utils.trans(R.string.app_name));
                remoteView.setTextViewText(R.id.systemContentNotifiTv,
                        entity.getMsg());
                notification.contentView = remoteView;
                notification.contentIntent = pendingIntent;
            } else {
                notification.icon = R.drawable.ic_launcher;
                notification.when = System.currentTimeMillis();
                // A private message reads "<nickname>发来消息：<msg>". A group message reads
                // "群聊:<userName>发来消息(<msg>)", where userName is the sender's nickname that
                // dealGroupChat stored on the row.
                String promptMsg = entity.getNickname() + "发来消息："
                        + entity.getMsg();
                // 群聊
                if (entity.getChatType() == 1) {
                    promptMsg = "群聊:" + entity.getUserName() + "发来消息("
                            + entity.getMsg() + ")";
                }
                notification.tickerText = promptMsg;
                // The title comes from the number of unread messages across all chats for the
                // current user. With 3 it is the app name followed by "(3条新消息)"; with 1 or fewer
                // it is the sender's nickname. The total is read twice, once for the test and once
                // for the text.
                notification.setLatestEventInfo(
                        notifyContext,
                        DBChatLstManager.getInstance().getChatRoomAllMsgTotal(
                                AULiveApplication.getUserInfo().getUid()) > 1 ? Utils
                                .trans(R.string.app_name)
                                + "("
                                + DBChatLstManager
                                .getInstance()
                                .getChatRoomAllMsgTotal(
                                        AULiveApplication
                                                .getUserInfo()
                                                .getUid()) + "条新消息)"
                                : entity.getNickname(), promptMsg,
                        pendingIntent);
                notification.contentIntent = pendingIntent;
            }

            // The fixed id 100 makes each new message replace the previous notification, so at
            // most one is shown at a time.
            mNotifMan.notify(100, notification);
        }
    }

    /**
     * 启动长连接
     */
    public void startSocket() {
        // Returns without connecting when no user is stored or when isExitLogin was set by the
        // login-elsewhere dialog. The whole user entity, serialized to JSON, is the login payload.
        LoginUserEntity entity = AULiveApplication.getUserInfo();
        if (entity == null || Utils.isExitLogin) {
            Trace.d("entity is null isExitLogin:" + Utils.isExitLogin);
            return;
        }
        String loginValidate = JsonParser.serializeToJson(entity);
        // Uses the server host and port from the user entity only when both are present, parsing
        // the port with Integer.parseInt; otherwise it falls back to the fixed host and port 8008.
        if (entity.getSport() != null && entity.getSip() != null) {
            SocketManager.getInstance(notifyContext).startSocket(this,
                    entity.getSip(), Integer.parseInt(entity.getSport()),
                    loginValidate);
        } else {
            SocketManager.getInstance(notifyContext).startSocket(this,
                    "203.0.113.10", 8008,
                    loginValidate);
        }
    }

    /**
     * Shows the dialog only on a live activity that is not finishing; otherwise the kickout
     * produces no visible effect. The dialog cannot be cancelled, so the user has to press its
     * button.
     */
    private void showKickoutDialog(String msg) {
        if (ActivityStackManager.getInstance().getCurrentActivity() == null
                || ActivityStackManager.getInstance().getCurrentActivity()
                .isFinishing()) {
            return;
        }
        CustomDialog customDialog = new CustomDialog(ActivityStackManager
                .getInstance().getCurrentActivity(), new CustomDialogListener() {
            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                    case 1:// 好的
                        // Clearing cookies and storing an empty USER_INFO_KEY signs the user out
                        // locally before the restart.
                        AULiveApplication.removeAllCookie();
                        SharedPreferenceTool
                                .getInstance()
                                .saveString(
                                        AULiveApplication.USER_INFO_KEY,
                                        "");
                        Intent intent = new Intent(notifyContext,
                                MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same
                        // request code, and FLAG_ACTIVITY_NEW_TASK is required to start an
                        // activity from outside an activity context.
                        PendingIntent restartIntent = PendingIntent
                                .getActivity(notifyContext, 0, intent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) notifyContext
                                .getSystemService(Context.ALARM_SERVICE);
                        // The alarm fires at the current time in RTC mode, so MainActivity is
                        // launched soon after exitActivity clears the activity stack on the next
                        // line.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(),
                                restartIntent); // 重启应用
                        ActivityStackManager.getInstance().exitActivity();

                        break;
                    default:
                        break;
                }
            }
        });
        customDialog.setCustomMessage(msg);
        customDialog.setCancelable(false);
        customDialog.setType(1);
        customDialog.show();
    }

    /**
     * Handles a login from another device. Like the kickout dialog, it needs a live activity and
     * cannot be cancelled; only closeType 1 acts.
     */
    private void showAgainLoginDialog() {
        if (ActivityStackManager.getInstance().getCurrentActivity() == null
                || ActivityStackManager.getInstance().getCurrentActivity()
                .isFinishing()) {
            return;
        }
        CustomDialog customDialog = new CustomDialog(ActivityStackManager
                .getInstance().getCurrentActivity(), new CustomDialogListener() {
            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                    case 1:
                        AULiveApplication.removeAllCookie();
                        SharedPreferenceTool
                                .getInstance()
                                .saveString(
                                        AULiveApplication.USER_INFO_KEY,
                                        "");
                        // isExitLogin is set before the socket is shut down, so any later
                        // startSocket call returns early instead of reconnecting.
                        Utils.isExitLogin = true;
                        SocketManager.getInstance(AULiveApplication.mContext)
                                .shutdown();
                        // The login screen is started from the current activity, so no new-task
                        // flag is needed here.
                        ActivityStackManager.getInstance().getCurrentActivity()
                                .startActivity(
                                        new Intent(
                                                ActivityStackManager
                                                        .getInstance()
                                                        .getCurrentActivity(),
                                                LoginActivity.class)); // 不管应用是否在前台都跳转

                        break;

                    default:
                        break;
                }
            }
        });
        customDialog.setCustomMessage("您帐号在其它地方登录");
        customDialog.setCancelable(false);
        customDialog.setType(1);
        customDialog.show();
    }

    /**
     * Handles one private message in two modes. An incoming message (no lid) becomes a chat-list
     * row and a message row, with UI updates and a notification. A server echo of the user's own
     * send (lid present) marks the pending row as sent and refreshes the screens.
     */
    private void dealPrivChat(BaseSocketEntity entity) {
        if (AULiveApplication.getUserInfo() == null
                || AULiveApplication.getUserInfo().getUid() == null
                || entity == null) {
            Trace.d("del priv chat user is null");
            return;// 接收到了消息，但是用户还没有登录
        }
        SocketPrivEntity privEntity = (SocketPrivEntity) entity;
        int mySlefUid = Integer
                .parseInt(AULiveApplication.getUserInfo().getUid());
        DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
        // 有lid是自己发的消息
        if (privEntity.getLid() != null) {
            // An echo of the user's own send has its uid overwritten with the current user, so the
            // mid below is built the same way as for the send.
            privEntity.setUid(Integer.parseInt(AULiveApplication.getUserInfo()
                    .getUid()));
        } else {
            // A message without a lid is kept only when the current user is its sender or
            // receiver; any other message returns here.
            if (mySlefUid == privEntity.getRecv()
                    || mySlefUid == privEntity.getUid()) {

            } else {
                Trace.d("不是属于当前用户的消息");
                return;// 不属于当前用户的消息
            }
        }
        // The conversation id is built from the receiver and sender uids, the same way the
        // read-receipt case builds it.
        String mid = Utils.getChatMid("" + privEntity.getRecv(), ""
                + privEntity.getUid());
        Trace.d("msg mid:" + mid);
        // 收到消息
        if (privEntity.getLid() == null) {
            // A message without a lid that the current user sent is a copy of the user's own
            // message and is not stored again.
            if (mySlefUid == privEntity.getUid()) {// 自己发送的消息就不处理
                Trace.d("消息重复了");
                return;// 自己发送的消息就不处理
            }
            // A message already stored under this server id and mid is skipped, so a repeat
            // delivery does not raise the unread count twice.
            if (MsgDetailDBManager.getInstance().checkIsPrivChatMsg(
                    privEntity.getId(), mid)) {
                return;
            }
            // An existing row gets its stored unread count plus one, for example 4 stored becomes
            // 5. A new row starts at 1 and takes the sender's nickname, which an existing row
            // keeps unchanged.
            DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
                    .getCacheEntity(mid, mySlefUid + "");
            String msg = JsonParser.serializeToJson(privEntity.getData());
            if (chatRoomEntity != null) {
                Trace.d("已有列表聊天记录：");
                chatRoomEntity.setMid(mid);
                chatRoomEntity.setOwnerUid(mySlefUid);
                chatRoomEntity.setMsgType(privEntity.getMsg_type());
                chatRoomEntity.setNewMsgTotal(DBChatLstManager.getInstance()
                        .getChatRoomNewMsgTotal(mid, mySlefUid) + 1);
                chatRoomEntity.setSendState(2);
                // The last argument is true on this path, because messages the current user sent
                // returned earlier.
                chatRoomEntity
                        .setMsg(Utils.getShowConversationMsg(privEntity
                                .getMsg_type(), privEntity.getData(),
                                privEntity.getUid() != mySlefUid));
                chatRoomEntity.setSendUid(privEntity.getUid());
                chatRoomEntity.setLstTime(privEntity.getTime());
                chatRoomEntity.setSyncNetTime(privEntity.getTime());
                chatRoomEntity.setFace(privEntity.getFace());

            } else {
                Trace.d("没有列表聊天记录：");
                chatRoomEntity = new DBChatLstEntity();
                chatRoomEntity.setMid(mid);
                chatRoomEntity.setNewMsgTotal(1);
                chatRoomEntity.setNickname(privEntity.getNickname());
                chatRoomEntity.setMsgType(privEntity.getMsg_type());
                chatRoomEntity.setOwnerUid(mySlefUid);
                chatRoomEntity.setSendState(2);
                chatRoomEntity
                        .setMsg(Utils.getShowConversationMsg(privEntity
                                .getMsg_type(), privEntity.getData(),
                                privEntity.getUid() != mySlefUid));
                chatRoomEntity.setSendUid(privEntity.getUid());
                chatRoomEntity.setLstTime(privEntity.getTime());
                chatRoomEntity.setSyncNetTime(privEntity.getTime());
                chatRoomEntity.setFace(privEntity.getFace());

            }
            // 插入列表到数据库
            DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
            // The row is stored first, so when a blank face triggers the asynchronous user-info
            // request, its updateFaceAndName call can find the row to update.
            if (privEntity.getFace() == null
                    || privEntity.getFace().trim().length() <= 0) {
                loadFriendUserInfo(chatRoomEntity);
            }
            // The server's message id is stored as lid on the message row, and the message data is
            // stored as JSON text.
            chatMsgEntity.setLid(privEntity.getId());
            chatMsgEntity.setType(privEntity.getMsg_type());
            chatMsgEntity.setSend_uid(privEntity.getUid() + "");
            chatMsgEntity.setAdd_time(privEntity.getTime());

            chatMsgEntity.setSendState(2);
            chatMsgEntity.setMsg(msg);
            Trace.d("currMid:" + AULiveApplication.currChatMid + " mid:" + mid);
            // 判断 当前发送消息是否在聊天界面，如果在的话 就不发通知
            if (AULiveApplication.currChatMid != null
                    && AULiveApplication.currChatMid.equals(mid)) {
                // The user already has this conversation open: the message goes straight to the
                // chat screen and the unread count is cleared both in memory and in the database,
                // instead of raising a notification.
                Trace.d("别人发过来");
                // 更新界面
                Intent intent = new Intent(
                        "com.welvivel.jiesihuo.update.chatmsg");
                intent.putExtra("chat_entity", chatMsgEntity);
                if (notifyContext != null) {
                    sendAppBroadcast(intent);
                }
                // Zeroing the in-memory count as well makes the fragment_ui broadcast below carry
                // 0 for this conversation.
                chatRoomEntity.setNewMsgTotal(0);
                // 更新最新的消息总数 为0
                DBChatLstManager.getInstance().updateNewMsgTotal(mid, mySlefUid);
            } else {
                // A notification needs RECIVER_MSG_NOTICE_KEY, isNotification, and
                // NEW_MSG_NOTICE_KEY (checked inside startNotification) all to be on.
                if (SharedPreferenceTool.getInstance().getBoolean(
                        "RECIVER_MSG_NOTICE_KEY", true)) {
                    if (isNotification) {
                        startNotification(chatRoomEntity, mid);
                    }
                }
            }
            // 将消息保存到数据库
            MsgDetailDBManager.getInstance().insertChatMsgToDb(chatMsgEntity,
                    mid);
            // The list fragment gets the updated row only when notifications are enabled. The
            // total-message broadcast below is sent whenever a context is set.
            if (isNotification) {
                Trace.d("通知 newmsgTotal："
                        + chatRoomEntity.getNewMsgTotal());
                Intent intent = new Intent(
                        "com.welvivel.jiesihuo.update.fragment_ui");
                intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY",
                        chatRoomEntity);
                if (notifyContext != null) {
                    sendAppBroadcast(intent);
                }
            }
            if (notifyContext != null) {
                notifyContext
                        .sendBroadcast(new Intent(
                                "com.welvivel.jiesihuo.update.chatmsg.total.msg"));
            }
        } else {
            // For an echo, lid is the local id the message got when it was sent. It is used to
            // mark that row sent and then to reload it, so the chat screen receives the stored
            // row.
            Trace.d("自己发送消息成功 mid:" + mid);
            chatMsgEntity.setLid(privEntity.getLid());
            chatMsgEntity.setAdd_time(privEntity.getTime());

            MsgDetailDBManager.getInstance().updateSendState(
                    chatMsgEntity.getLid(), mid);// 改变这条数据状态
            chatMsgEntity = MsgDetailDBManager.getInstance().getCurrChatEntity(
                    privEntity.getLid(), mid);
            // 修改列表的状态
            DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
                    AULiveApplication.getUserInfo().getUid());
            // 发送成功了 要获取网络数据
            AULiveApplication.isRequestConverationNetData = true;
            // 更新界面
            Intent intent = new Intent("com.welvivel.jiesihuo.update.chatmsg");
            intent.putExtra("chat_entity", chatMsgEntity);
            if (notifyContext != null) {
                sendAppBroadcast(intent);
            }
            // 保存同步的时间
            DBChatLstManager.getInstance().updateChatServerTime(
                    privEntity.getTime() + "", mid,
                    AULiveApplication.getUserInfo().getUid());
            // 修改列表的状态
            DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
                    AULiveApplication.getUserInfo().getUid());
            // The cached list row is marked sent but not yet read by the peer, with the current
            // user as sender. If no cached row exists, the broadcast carries a null entity.
            DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
                    .getCacheEntity(mid,
                            AULiveApplication.getUserInfo().getUid());
            if (chatRoomEntity != null) {
                chatRoomEntity.setMid(mid);
                chatRoomEntity.setSendState(2);
                chatRoomEntity.setIs_read(0);
                chatRoomEntity.setSendUid(Integer.parseInt(AULiveApplication
                        .getUserInfo().getUid()));
            }
            Trace.d("用户 发送成功 sendstate  sdfsf send succ but no read");
            Intent intent2 = new Intent(
                    "com.welvivel.jiesihuo.update.read_state_fragment");
            intent2.putExtra("RECEIVER_UPDATE_READ_ENTITY",
                    chatRoomEntity);
            if (notifyContext != null) {
                sendAppBroadcast(intent2);
            }
        }
    }

    /**
     * Works like dealPrivChat, but the conversation id comes from the message's own mid, rows go
     * through GroupMsgDBManger, and there is no membership or self-sender check. Only the
     * duplicate check drops an incoming message.
     */
    private void dealGroupChat(BaseSocketEntity entity) {
        if (AULiveApplication.getUserInfo() == null
                || AULiveApplication.getUserInfo().getUid() == null
                || entity == null) {
            Trace.d("del group chat user is null");
            return;// 接收到了消息，但是用户还没有登录
        }
        SocketGroupEntity groupMsgEntity = (SocketGroupEntity) entity;
        int mySlefUid = Integer
                .parseInt(AULiveApplication.getUserInfo().getUid());
        DBChatMsgEntity chatMsgEntity = new DBChatMsgEntity();
        // 有lid是自己发的消息
        if (groupMsgEntity.getLid() != null) {
            // An echo of the user's own group send has its uid set to the current user, which
            // affects the stored sender of the row.
            groupMsgEntity.setUid(Integer.parseInt(AULiveApplication
                    .getUserInfo().getUid()));
        }
        String mid = groupMsgEntity.getMid();
        Trace.d("group msg mid:" + mid);
        // 收到消息
        if (groupMsgEntity.getLid() == null) {
            if (GroupMsgDBManger.getInstance().checkIsChatMsg(
                    groupMsgEntity.getId(), mid)) {
                return;
            }

            DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
                    .getCacheEntity(mid, mySlefUid + "");
            String msg = JsonParser.serializeToJson(groupMsgEntity.getData());
            if (chatRoomEntity != null) {
                Trace.d("已有列表聊天记录：");
                // chatType 1 marks the row as a group chat; startNotification reads it to pick the
                // group screen and the group text.
                chatRoomEntity.setChatType(1);
                chatRoomEntity.setMid(mid);
                chatRoomEntity.setOwnerUid(mySlefUid);
                chatRoomEntity.setMsgType(groupMsgEntity.getMsg_type());
                chatRoomEntity.setNewMsgTotal(DBChatLstManager.getInstance()
                        .getChatRoomNewMsgTotal(mid, mySlefUid) + 1);
                chatRoomEntity.setSendState(2);
                chatRoomEntity
                        .setMsg(Utils.getShowConversationMsg(groupMsgEntity
                                .getMsg_type(), groupMsgEntity.getData(),
                                groupMsgEntity.getUid() != mySlefUid));
                chatRoomEntity.setSendUid(groupMsgEntity.getUid());
                chatRoomEntity.setLstTime(groupMsgEntity.getTime());
                chatRoomEntity.setSyncNetTime(groupMsgEntity.getTime());
                // userName holds the sender's nickname for the notification text, while nickname
                // and face describe the group and are changed only when the server sends non-blank
                // values.
                chatRoomEntity.setUserName(groupMsgEntity.getSend_nickname());
                if (groupMsgEntity.getGroup_name() != null
                        && groupMsgEntity.getGroup_name().trim().length() > 0) {
                    chatRoomEntity.setNickname(groupMsgEntity.getGroup_name());
                }
                if (groupMsgEntity.getGroup_face() != null
                        && groupMsgEntity.getGroup_face().trim().length() > 0) {
                    chatRoomEntity.setFace(groupMsgEntity.getGroup_face());
                }

            } else {
                Trace.d("没有列表聊天记录：");
                chatRoomEntity = new DBChatLstEntity();
                chatRoomEntity.setMid(mid);
                // A new group row starts with an unread count of 1; if no group name or face
                // arrives, those fields stay empty until addGroupFace fills them.
                chatRoomEntity.setNewMsgTotal(1);
                chatRoomEntity.setMsgType(groupMsgEntity.getMsg_type());
                chatRoomEntity.setOwnerUid(mySlefUid);
                chatRoomEntity.setSendState(2);
                chatRoomEntity
                        .setMsg(Utils.getShowConversationMsg(groupMsgEntity
                                .getMsg_type(), groupMsgEntity.getData(),
                                groupMsgEntity.getUid() != mySlefUid));
                chatRoomEntity.setSendUid(groupMsgEntity.getUid());
                chatRoomEntity.setLstTime(groupMsgEntity.getTime());
                chatRoomEntity.setSyncNetTime(groupMsgEntity.getTime());
                chatRoomEntity.setChatType(1);
                if (groupMsgEntity.getGroup_name() != null
                        && groupMsgEntity.getGroup_name().trim().length() > 0) {
                    chatRoomEntity.setNickname(groupMsgEntity.getGroup_name());
                }
                chatRoomEntity.setUserName(groupMsgEntity.getSend_nickname());
                if (groupMsgEntity.getGroup_face() != null
                        && groupMsgEntity.getGroup_face().trim().length() > 0) {
                    chatRoomEntity.setFace(groupMsgEntity.getGroup_face());
                }

            }
            // 插入列表到数据库
            DBChatLstManager.getInstance().insertDBLstEntity(chatRoomEntity);
            // With a known face the stored name and face are refreshed from the row; otherwise the
            // group info is fetched over the network.
            if (chatRoomEntity.getFace() != null
                    && chatRoomEntity.getFace().trim().length() > 0) {
                DBChatLstManager.getInstance().updateFaceAndName(
                        chatRoomEntity);
            } else {
                addGroupFace(chatRoomEntity);
            }
            chatMsgEntity.setLid(groupMsgEntity.getId());
            chatMsgEntity.setType(groupMsgEntity.getMsg_type());
            chatMsgEntity.setSend_uid(groupMsgEntity.getUid() + "");
            chatMsgEntity.setAdd_time(groupMsgEntity.getTime());
            chatMsgEntity.setSendState(2);
            chatMsgEntity.setMsg(msg);
            // Group message rows keep each sender's face and nickname, since one conversation has
            // many senders.
            chatMsgEntity.setSend_face(groupMsgEntity.getSend_face());
            chatMsgEntity.setSend_nickname(groupMsgEntity.getSend_nickname());

            Trace.d("currMid:" + AULiveApplication.currChatMid + " mid:" + mid);
            // 判断 当前发送消息是否在聊天界面，如果在的话 就不发通知
            if (AULiveApplication.currChatMid != null
                    && AULiveApplication.currChatMid.equals(mid)) {
                Trace.d("别人发过来");
                // 更新界面
                Intent intent = new Intent(
                        "com.welvivel.jiesihuo.update.chatmsg");
                intent.putExtra("chat_entity", chatMsgEntity);
                if (notifyContext != null) {
                    sendAppBroadcast(intent);
                }
                chatRoomEntity.setNewMsgTotal(0);
                // 更新最新的消息总数 为0
                DBChatLstManager.getInstance().updateNewMsgTotal(mid, mySlefUid);
            } else {
                if (SharedPreferenceTool.getInstance().getBoolean(
                        "RECIVER_MSG_NOTICE_KEY", true)) {
                    if (isNotification) {
                        startNotification(chatRoomEntity, mid);
                    }
                }
            }
            // 将消息保存到数据库
            GroupMsgDBManger.getInstance().insertChatMsgToDb(chatMsgEntity, mid);
            if (isNotification) {
                Trace.d("通知 newmsgTotal："
                        + chatRoomEntity.getNewMsgTotal());
                Intent intent = new Intent(
                        "com.welvivel.jiesihuo.update.fragment_ui");
                intent.putExtra("RECEIVER_CHAT_ROOM_ENTITY",
                        chatRoomEntity);
                if (notifyContext != null) {
                    sendAppBroadcast(intent);
                }
            }
            if (notifyContext != null) {
                notifyContext
                        .sendBroadcast(new Intent(
                                "com.welvivel.jiesihuo.update.chatmsg.total.msg"));
            }
        } else {
            Trace.d("自己发送消息成功 mid:" + mid);
            chatMsgEntity.setLid(groupMsgEntity.getLid());
            chatMsgEntity.setAdd_time(groupMsgEntity.getTime());

            // The own-send confirmation follows the private path: mark the row sent, reload it,
            // refresh the list state and save the server time for this mid.
            GroupMsgDBManger.getInstance().updateSendState(
                    chatMsgEntity.getLid(), mid);// 改变这条数据状态
            chatMsgEntity = GroupMsgDBManger.getInstance().getCurrChatEntity(
                    groupMsgEntity.getLid(), mid);
            // 修改列表的状态
            DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
                    AULiveApplication.getUserInfo().getUid());
            // 发送成功了 要获取网络数据
            AULiveApplication.isRequestConverationNetData = true;
            // 更新界面
            Intent intent = new Intent("com.welvivel.jiesihuo.update.chatmsg");
            intent.putExtra("chat_entity", chatMsgEntity);
            if (notifyContext != null) {
                sendAppBroadcast(intent);
            }
            // 保存同步的时间
            DBChatLstManager.getInstance().updateChatServerTime(
                    groupMsgEntity.getTime() + "", mid,
                    AULiveApplication.getUserInfo().getUid());
            // 修改列表的状态
            DBChatLstManager.getInstance().updateSendingChangeSuccState(mid,
                    AULiveApplication.getUserInfo().getUid());
            // The list row is patched in memory as sent and not read; when it is missing, the
            // extra in the broadcast is null.
            DBChatLstEntity chatRoomEntity = DBChatLstManager.getInstance()
                    .getCacheEntity(mid,
                            AULiveApplication.getUserInfo().getUid());
            if (chatRoomEntity != null) {
                chatRoomEntity.setMid(mid);
                chatRoomEntity.setSendState(2);
                chatRoomEntity.setIs_read(0);
                chatRoomEntity.setSendUid(Integer.parseInt(AULiveApplication
                        .getUserInfo().getUid()));
            }
            Trace.d("用户 发送成功 sendstate  sdfsf send succ but no read");
            Intent intent2 = new Intent(
                    "com.welvivel.jiesihuo.update.read_state_fragment");
            intent2.putExtra("RECEIVER_UPDATE_READ_ENTITY",
                    chatRoomEntity);
            if (notifyContext != null) {
                sendAppBroadcast(intent2);
            }
        }
    }

    /**
     * 添加群头像和名字
     *
     * @param entity 群会话
     */
    private void addGroupFace(final DBChatLstEntity entity) {
        // Requests the group's info by mid with a GET. On stat 200 it copies face and name into
        // the entity, broadcasts the row and then saves both to the database. optString returns an
        // empty string for missing keys, so a partial reply blanks that field. Failures and parse
        // errors change nothing.
        String url = "http://api.livechat.example/group/info?id="
                + entity.getMid();
        RequestInformation requestInformation = new RequestInformation(url,
                "GET");
        Trace.d("url:" + url);
        requestInformation.setCallback(new StringCallback() {
            @Override
            public void onFailure(AppException exception) {

            }

            @Override
            public void onCallback(String object) {
                // A null response body is ignored.
                if (object != null) {
                    Trace.d("add face callback:" + object);
                    JSONObject jsonObj;
                    try {
                        jsonObj = new JSONObject(object);
                        if (jsonObj.optInt("stat") == 200) {
                            String face = jsonObj.optString("face");
                            entity.setFace(face);
                            String groupName = jsonObj.optString("name");
                            entity.setNickname(groupName);
                            Intent intent = new Intent(
                                    "com.welvivel.jiesihuo.update.fragment_ui");
                            intent.putExtra(
                                    "RECEIVER_CHAT_ROOM_ENTITY",
                                    entity);
                            if (notifyContext != null) {
                                sendAppBroadcast(intent);
                            }
                            DBChatLstManager.getInstance().updateFaceAndName(
                                    entity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        requestInformation.execute();
    }

    /**
     * 从网络获取好友的头像和名字
     */
    private void loadFriendUserInfo(final DBChatLstEntity entity) {// 请求 用户信息
        // The friend's uid is taken from the conversation id; when it cannot be found, uid 0 is
        // requested, and a non-numeric value throws NumberFormatException while the request is
        // being built.
        RequestInformation mRequestInformation = new RequestInformation(
                UrlHelper
                        .getUserInfo(Utils
                                .getFriendUid(entity.getMid()) == null ? 0
                                : Integer.parseInt(Utils.getFriendUid(entity
                                .getMid()))),
                "GET");
        mRequestInformation.setCallback(new JsonCallback<MsgAllUserInfoEntity>() {
            @Override
            public void onCallback(MsgAllUserInfoEntity object) {
                // The row is updated only on stat 200 with user info present, and here the
                // database write comes before the broadcast. Failures are ignored and the row
                // keeps its blank face.
                if (object != null && object.getStat() == 200) {
                    if (object.getUserinfo() != null) {
                        entity.setFace(object.getUserinfo().getFace());
                        entity.setNickname(object.getUserinfo().getNickname());

                        DBChatLstManager.getInstance().updateFaceAndName(
                                entity);
                        Intent intent = new Intent(
                                "com.welvivel.jiesihuo.update.fragment_ui");
                        intent.putExtra(
                                "RECEIVER_CHAT_ROOM_ENTITY", entity);
                        sendAppBroadcast(intent);
                    }
                }
            }

            @Override
            public void onFailure(AppException exception) {
            }
        }.setReturnType(MsgAllUserInfoEntity.class));
        mRequestInformation.execute();
    }
}
