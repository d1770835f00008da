/*
 * Maps each chat socket "type" name to the entity class its line is parsed into; SocketManager
 * reads the type, then parses the line again into entityClass. Constants without an argument use
 * BaseSocketEntity and keep only the type.
 */
package com.welvivel.ilvb.msg.socket;

import com.welvivel.ilvb.msg.socket.entity.BaseSocketEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketGroupEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketPrivEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketReadEntity;
import com.welvivel.ilvb.msg.socket.entity.SocketSyncTimeEntity;

/** The "type" of a chat socket message, with the entity its JSON is read into. */
public enum EnumMsgType {
    /**
     * The constant names are the wire strings, matched exactly by Gson.
     */
    login, quit, enter, out, kickout(SocketKickoutEntity.class), reconn,
    priv(SocketPrivEntity.class), group(SocketGroupEntity.class), read(SocketReadEntity.class),
    visit, synctime(SocketSyncTimeEntity.class);

    public final Class<? extends BaseSocketEntity> entityClass;

    EnumMsgType() {
        this(BaseSocketEntity.class);
    }

    EnumMsgType(Class<? extends BaseSocketEntity> entityClass) {
        this.entityClass = entityClass;
    }
}
