package com.welvivel.ilvb.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.welvivel.ilvb.R;

/** A message with an OK button and, unless the type is 1, a cancel button. */
public class CustomDialog extends Dialog implements View.OnClickListener {
    private final CustomDialogListener listener;

    public CustomDialog(Activity activity, CustomDialogListener listener) {
        super(activity);
        this.listener = listener;
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.dialog_ok).setOnClickListener(this);
        findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    public void setCustomMessage(String msg) {
        ((TextView) findViewById(R.id.dialog_msg)).setText(msg);
    }

    public void setType(int type) {
        findViewById(R.id.dialog_cancel).setVisibility(type == 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        listener.onDialogClosed(v.getId() == R.id.dialog_ok ? 1 : 0);
    }
}
