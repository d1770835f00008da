package com.welvivel.ilvb.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.welvivel.ilvb.R;

/** A message with an OK button, which closes it with type 1. */
public class CustomDialog extends Dialog implements View.OnClickListener {
    private final CustomDialogListener listener;

    public CustomDialog(Activity activity, CustomDialogListener listener) {
        super(activity);
        this.listener = listener;
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
    }

    public void setCustomMessage(String msg) {
        ((TextView) findViewById(R.id.dialog_msg)).setText(msg);
    }

    /** Every caller asks for type 1, the OK-only dialog that this is. */
    public void setType(int type) {
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onDialogClosed(1);
    }
}
