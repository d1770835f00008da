package com.welvivel.ilvb.msg.dbhelper;

/** The messages of the group conversations (table group_msg), each under the group's mid. */
public class GroupMsgDBManger extends MsgDetailDBManager {
    private static final GroupMsgDBManger instance = new GroupMsgDBManger();

    private GroupMsgDBManger() {
        super("group_msg");
    }

    public static GroupMsgDBManger getInstance() {
        return instance;
    }

    public boolean checkIsChatMsg(String id, String mid) {
        return checkIsPrivChatMsg(id, mid);
    }
}
