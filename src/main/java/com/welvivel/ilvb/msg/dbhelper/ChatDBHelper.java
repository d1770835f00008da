/*
 * Owns a single open helper for chat.db, version 1, which holds three tables: chat_list keyed by
 * conversation and owner, and chat_msg and group_msg, which share one column list.
 */
package com.welvivel.ilvb.msg.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvivel.ilvb.AULiveApplication;

/** The chat database: the conversation list and the private and group messages. */
class ChatDBHelper extends SQLiteOpenHelper {
    /**
     * The column list shared by chat_msg and group_msg keeps the two tables identical; is_read
     * starts at 0 when an insert leaves it out.
     */
    private static final String MSG_COLUMNS = "(mid TEXT, lid TEXT, type INTEGER, send_uid TEXT,"
            + " add_time INTEGER, send_state INTEGER, is_read INTEGER DEFAULT 0, msg TEXT,"
            + " send_face TEXT, send_nickname TEXT)";
    private static ChatDBHelper helper;
    private final Context context;

    private ChatDBHelper(Context context) {
        super(context, "chat.db", null, 1);
        this.context = context;
    }

    /** The database of the running application (a new application gets its own helper). */
    static synchronized SQLiteDatabase db() {
        // The contexts are compared by identity: when AULiveApplication.mContext is a different
        // object, the old helper is closed and a new one is opened on it.
        if (helper == null || helper.context != AULiveApplication.mContext) {
            if (helper != null) {
                helper.close();
            }
            helper = new ChatDBHelper(AULiveApplication.mContext);
        }
        // This runs under the class lock; the helper opens the database on first use and returns
        // the already open one after that.
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The (mid, owner_uid) key is what lets DBChatLstManager replace a conversation row
        // instead of adding a second one.
        db.execSQL("CREATE TABLE chat_list (mid TEXT, owner_uid INTEGER, chat_type INTEGER,"
                + " nickname TEXT, user_name TEXT, face TEXT, msg TEXT, msg_type INTEGER,"
                + " new_msg_total INTEGER, send_state INTEGER, send_uid INTEGER, is_read INTEGER,"
                + " lst_time INTEGER, sync_net_time INTEGER, PRIMARY KEY (mid, owner_uid))");
        db.execSQL("CREATE TABLE chat_msg " + MSG_COLUMNS);
        db.execSQL("CREATE TABLE group_msg " + MSG_COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
