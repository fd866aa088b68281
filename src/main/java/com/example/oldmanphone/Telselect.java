/*
 * Screen with two on and off switches kept in settings 20 and 21. onCreate draws each switch from
 * its stored value, and onClick flips the value and the image together. A value of "0" means off;
 * any other value is shown as on but is rewritten as "0" on the next click.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import app.io.SettingsStore;

public class Telselect extends Activity implements OnClickListener {
    public ImageButton onOffButton1;
    public ImageButton onOffButton2;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_telselect);
        ((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Telselect.this.finish();
            }
        });
        ((TextView) findViewById(R.id.textview1)).setText(getString(R.string.bohao) + "窗");
        this.onOffButton1 = (ImageButton) findViewById(R.id.onoffbtn1);
        this.onOffButton2 = (ImageButton) findViewById(R.id.onoffbtn2);
        this.onOffButton1.setOnClickListener(this);
        this.onOffButton2.setOnClickListener(this);
        // Only the exact value "0" shows the noselect image. Any other stored value, an empty one
        // included, shows select.
        if (SettingsStore.getSetting(20).equals("0")) {
            this.onOffButton1.setImageResource(R.drawable.noselect);
        } else {
            this.onOffButton1.setImageResource(R.drawable.select);
        }
        if (SettingsStore.getSetting(21).equals("0")) {
            this.onOffButton2.setImageResource(R.drawable.noselect);
        } else {
            this.onOffButton2.setImageResource(R.drawable.select);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onoffbtn1:
                // The stored value is read again on each click instead of being kept in a field,
                // so the image always follows the setting. Here "0" becomes "1" and the image
                // turns to select.
                if (SettingsStore.getSetting(20).equals("0")) {
                    SettingsStore.setSetting("1", 20);
                    this.onOffButton1.setImageResource(R.drawable.select);
                    return;
                }
                // Any value other than "0" is written back as "0", and the image turns to
                // noselect.
                SettingsStore.setSetting("0", 20);
                this.onOffButton1.setImageResource(R.drawable.noselect);
                return;
            case R.id.onoffbtn2:
                if (SettingsStore.getSetting(21).equals("0")) {
                    SettingsStore.setSetting("1", 21);
                    this.onOffButton2.setImageResource(R.drawable.select);
                    return;
                }
                SettingsStore.setSetting("0", 21);
                this.onOffButton2.setImageResource(R.drawable.noselect);
                return;
            default:
                return;
        }
    }
}
