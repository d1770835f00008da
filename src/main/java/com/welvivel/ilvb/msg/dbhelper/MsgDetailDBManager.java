/*
 * Reads and writes the message rows of one table: chat_msg for the shared instance, and group_msg
 * through GroupMsgDBManger, which passes its table to the package-private constructor. Rows are
 * found by mid and lid through MSG. The table has no key, so the existence check is how a caller
 * learns whether a message is already stored.
 */
package com.welvivel.ilvb.msg.dbhelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.welvivel.ilvb.msg.entity.DBChatMsgEntity;

/**
 * The messages of the private conversations (table chat_msg), each under its conversation's mid;
 * lid is the sender's own id of a message this user sent, the server's id of one received.
 */
public class MsgDetailDBManager {
    private static final MsgDetailDBManager instance = new MsgDetailDBManager("chat_msg");
    /**
     * Selection arguments go in the order mid, then lid, even though the public methods take lid
     * first.
     */
    private static final String MSG = "mid=? AND lid=?";
    private final String table;

    MsgDetailDBManager(String table) {
        this.table = table;
    }

    public static MsgDetailDBManager getInstance() {
        return instance;
    }

    /** Whether the conversation already holds the message. */
    public boolean checkIsPrivChatMsg(String lid, String mid) {
        // Counts the matching rows and returns true when there is one or more.
        return DatabaseUtils.queryNumEntries(ChatDBHelper.db(), table, MSG,
                new String[]{mid, lid}) > 0;
    }

    public void insertChatMsgToDb(DBChatMsgEntity entity, String mid) {
        ContentValues values = new ContentValues();
        values.put("mid", mid);
        values.put("lid", entity.getLid());
        values.put("type", entity.getType());
        values.put("send_uid", entity.getSend_uid());
        values.put("add_time", entity.getAdd_time());
        values.put("send_state", entity.getSendState());
        values.put("msg", entity.getMsg());
        values.put("send_face", entity.getSend_face());
        values.put("send_nickname", entity.getSend_nickname());
        // is_read is not written, so it takes the column default 0; inserting the same mid and lid
        // a second time adds another row.
        ChatDBHelper.db().insert(table, null, values);
    }

    /** The message has reached the server. */
    public void updateSendState(String lid, String mid) {
        ContentValues values = new ContentValues();
        values.put("send_state", 2);
        // Every row with this pair gets state 2.
        ChatDBHelper.db().update(table, values, MSG, new String[]{mid, lid});
    }

    /** The conversation's messages have been read. */
    public void updatePartReadState(String mid) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // Marks every message of the conversation, whoever sent it.
        ChatDBHelper.db().update(table, values, "mid=?", new String[]{mid});
    }

    /** The stored message, or null. */
    public DBChatMsgEntity getCurrChatEntity(String lid, String mid) {
        // Reads the first matching row; mid and is_read are not copied into the entity, and lid is
        // taken from the argument.
        Cursor c = ChatDBHelper.db().query(table, null, MSG, new String[]{mid, lid},
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            DBChatMsgEntity entity = new DBChatMsgEntity();
            entity.setLid(lid);
            entity.setType(c.getInt(c.getColumnIndexOrThrow("type")));
            entity.setSend_uid(c.getString(c.getColumnIndexOrThrow("send_uid")));
            entity.setAdd_time(c.getLong(c.getColumnIndexOrThrow("add_time")));
            entity.setSendState(c.getInt(c.getColumnIndexOrThrow("send_state")));
            entity.setMsg(c.getString(c.getColumnIndexOrThrow("msg")));
            entity.setSend_face(c.getString(c.getColumnIndexOrThrow("send_face")));
            entity.setSend_nickname(c.getString(c.getColumnIndexOrThrow("send_nickname")));
            return entity;
        } finally {
            c.close();
        }
    }
}
