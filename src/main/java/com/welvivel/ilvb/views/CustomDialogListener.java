package com.welvivel.ilvb.views;

public interface CustomDialogListener {
    /** closeType 1: the OK button, 0: the cancel button. */
    void onDialogClosed(int closeType);
}
