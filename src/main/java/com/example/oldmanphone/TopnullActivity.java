package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MyReceiver with NEW_TASK to bring the app's task to the front. It shows nothing
 * (translucent theme, no layout) and finishes at once, leaving the desktop on top.
 */
public class TopnullActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
