/*
 * Reply entity adding one LoginUserEntity to BaseEntity; userinfo has no setter, so it is filled
 * only reflectively.
 */
package com.welvivel.ilvb.msg.entity;

import com.welvivel.ilvb.BaseEntity;
import com.welvivel.ilvb.entity.LoginUserEntity;

/** The user-info reply. */
public class MsgAllUserInfoEntity extends BaseEntity {
    private LoginUserEntity userinfo;

    public LoginUserEntity getUserinfo() {
        return userinfo;
    }
}
