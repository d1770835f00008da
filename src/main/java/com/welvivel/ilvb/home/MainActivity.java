package com.welvivel.ilvb.home;

import android.app.Activity;
import android.os.Bundle;

import com.welvivel.ilvb.AULiveApplication;

/** The app's start: connects the chat socket of the signed-in user. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AULiveApplication.dealSocketMsg.startSocket();
    }
}
