/*
 * Maps DBChatLstEntity objects to and from chat_list through the shared ChatDBHelper database.
 * Every row is addressed by the pair mid and owner_uid in ROW. Inserts replace on that key,
 * single-column changes go through update, and counts and times come from longOf, which reads one
 * number from the first result row.
 */
package com.welvivel.ilvb.msg.dbhelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvivel.ilvb.msg.entity.DBChatLstEntity;

/** The conversation list (table chat_list), one row per conversation and owner. */
public class DBChatLstManager {
    private static final DBChatLstManager instance = new DBChatLstManager();
    /**
     * This is the selection for one conversation of one owner; the arguments are bound in the
     * order mid, then owner uid.
     */
    private static final String ROW = "mid=? AND owner_uid=?";

    public static DBChatLstManager getInstance() {
        return instance;
    }

    /** Inserts the row, or replaces the one of the same conversation and owner. */
    public void insertDBLstEntity(DBChatLstEntity entity) {
        // Every column is written, so a replaced row takes all of its values from the entity.
        ContentValues values = new ContentValues();
        values.put("mid", entity.getMid());
        values.put("owner_uid", entity.getOwnerUid());
        values.put("chat_type", entity.getChatType());
        values.put("nickname", entity.getNickname());
        values.put("user_name", entity.getUserName());
        values.put("face", entity.getFace());
        values.put("msg", entity.getMsg());
        values.put("msg_type", entity.getMsgType());
        values.put("new_msg_total", entity.getNewMsgTotal());
        values.put("send_state", entity.getSendState());
        values.put("send_uid", entity.getSendUid());
        values.put("is_read", entity.getIs_read());
        values.put("lst_time", entity.getLstTime());
        values.put("sync_net_time", entity.getSyncNetTime());
        // CONFLICT_REPLACE deletes the existing row with the same (mid, owner_uid) and inserts
        // this one.
        ChatDBHelper.db().insertWithOnConflict("chat_list", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored row, or null. */
    public DBChatLstEntity getCacheEntity(String mid, String uid) {
        // Passing null as the column list selects every column; at most one row can match because
        // ROW covers the primary key.
        Cursor c = ChatDBHelper.db().query("chat_list", null, ROW, new String[]{mid, uid},
                null, null, null);
        try {
            // When no row exists for the pair, the method returns null.
            if (!c.moveToFirst()) {
                return null;
            }
            DBChatLstEntity entity = new DBChatLstEntity();
            entity.setMid(c.getString(c.getColumnIndexOrThrow("mid")));
            entity.setOwnerUid(c.getInt(c.getColumnIndexOrThrow("owner_uid")));
            entity.setChatType(c.getInt(c.getColumnIndexOrThrow("chat_type")));
            entity.setNickname(c.getString(c.getColumnIndexOrThrow("nickname")));
            entity.setUserName(c.getString(c.getColumnIndexOrThrow("user_name")));
            entity.setFace(c.getString(c.getColumnIndexOrThrow("face")));
            entity.setMsg(c.getString(c.getColumnIndexOrThrow("msg")));
            entity.setMsgType(c.getInt(c.getColumnIndexOrThrow("msg_type")));
            entity.setNewMsgTotal(c.getInt(c.getColumnIndexOrThrow("new_msg_total")));
            entity.setSendState(c.getInt(c.getColumnIndexOrThrow("send_state")));
            entity.setSendUid(c.getInt(c.getColumnIndexOrThrow("send_uid")));
            entity.setIs_read(c.getInt(c.getColumnIndexOrThrow("is_read")));
            entity.setLstTime(c.getLong(c.getColumnIndexOrThrow("lst_time")));
            entity.setSyncNetTime(c.getLong(c.getColumnIndexOrThrow("sync_net_time")));
            return entity;
        } finally {
            c.close();
        }
    }

    /** Unread messages of one conversation. */
    public int getChatRoomNewMsgTotal(String mid, int uid) {
        // The int uid is passed as text; the INTEGER affinity of owner_uid converts it for the
        // comparison, so 5 and "5" match the same rows.
        return (int) longOf("SELECT new_msg_total FROM chat_list WHERE " + ROW, mid, "" + uid);
    }

    /** Unread messages of all the user's conversations. */
    public int getChatRoomAllMsgTotal(String uid) {
        // SUM over no rows is NULL, which longOf reads as 0; the long result is then narrowed to
        // int.
        return (int) longOf("SELECT SUM(new_msg_total) FROM chat_list WHERE owner_uid=?", uid);
    }

    /** The newest server time the user's conversations were synced to. */
    public long getChatServerTime(int uid) {
        // MAX behaves the same way: a user with no conversations gets 0.
        return longOf("SELECT MAX(sync_net_time) FROM chat_list WHERE owner_uid=?", "" + uid);
    }

    private long longOf(String sql, String... args) {
        Cursor c = ChatDBHelper.db().rawQuery(sql, args);
        try {
            // An empty result gives 0, and Cursor.getLong also returns 0 for a NULL value.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public void updateFaceAndName(DBChatLstEntity entity) {
        ContentValues values = new ContentValues();
        values.put("face", entity.getFace());
        values.put("nickname", entity.getNickname());
        // Only face and nickname change; the entity's mid and owner uid select the row.
        update(values, entity.getMid(), "" + entity.getOwnerUid());
    }

    /** The conversation has no unread message left. */
    public void updateNewMsgTotal(String mid, int uid) {
        update(valueOf("new_msg_total", 0), mid, "" + uid);
    }

    /** The other side has read the conversation. */
    public void updateReadState(String mid, String uid) {
        update(valueOf("is_read", 1), mid, uid);
    }

    /** The last message the user sent in the conversation has reached the server. */
    public void updateSendingChangeSuccState(String mid, String uid) {
        // 2 is the sent state, the same value that MsgDetailDBManager.updateSendState writes for
        // single messages.
        update(valueOf("send_state", 2), mid, uid);
    }

    public void updateChatServerTime(String time, String mid, String uid) {
        ContentValues values = new ContentValues();
        // time must be a decimal number string; otherwise parseLong throws NumberFormatException
        // before anything is written, and that includes a null time.
        values.put("sync_net_time", Long.parseLong(time));
        update(values, mid, uid);
    }

    private static ContentValues valueOf(String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    private void update(ContentValues values, String mid, String uid) {
        // Only the row of the given mid and owner is touched; if no row has that pair, nothing
        // changes.
        ChatDBHelper.db().update("chat_list", values, ROW, new String[]{mid, uid});
    }
}
