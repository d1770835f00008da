package com.welvivel.ilvb;

/** Fields every server reply carries: stat (200 is success) and msg. */
public class BaseEntity {
    private int stat;
    private String msg;

    public int getStat() {
        return stat;
    }

    public String getMsg() {
        return msg;
    }
}
