package com.welvivel.ilvb.msg.socket;

import com.welvivel.ilvb.msg.socket.entity.BaseSocketEntity;

public interface OnMsgReceiveListener {
    /** One message from the chat server, read into its entity, with the JSON it came as. */
    void onMsgReceived(BaseSocketEntity entity, String content);
}
