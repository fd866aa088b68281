/*
 * Shows the agreement text with accept and decline buttons, and reports the choice to the caller
 * as the result code.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.io.SettingsStore;

/**
 * The user agreement and privacy text shown before the first start. Accepting writes setting 31
 * "1" and returns 2, which lets MainActivity run initialize(); declining or Back returns nothing
 * else, and MainActivity closes.
 */
public class Agree extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);
        ((Button) findViewById(R.id.agreebtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The acceptance is stored before finishing, so setting 31 holds "1" for later
                // starts.
                SettingsStore.setSetting("1", 31);
                // setResult must come before finish, or the caller would not receive it.
                setResult(2);
                finish();
            }
        });
        ((Button) findViewById(R.id.disagreebtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back ends the same way, since RESULT_CANCELED is an Activity's default result.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
