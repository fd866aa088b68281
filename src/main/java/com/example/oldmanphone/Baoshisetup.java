/*
 * Edits the hourly chime: a 24-character string of hour flags, drawn as one check box per hour,
 * and an on/off box that hides the hour grid when off. Every tap writes its setting at once, so
 * there is no save step.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridLayout;

import app.io.SettingsStore;

/**
 * Hourly chime: on/off in setting 12 and the hours to announce in setting 13, one "1"/"0" per
 * hour of the day.
 */
public class Baoshisetup extends Activity implements View.OnClickListener {
    public CheckBox onOffBox;
    public GridLayout hourGrid;
    public String hours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_baoshisetup);
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hours = SettingsStore.getSetting(13);
        // A stored string of any other length, including the empty one before first use, falls
        // back to hours 6 through 22 on and the rest off.
        if (hours.length() != 24)
            hours = "000000111111111111111110";
        hourGrid = findViewById(R.id.hourgrid);
        for (int i = 0; i < 24; i++) {
            CheckBox box = new CheckBox(this);
            box.setText(i + getString(R.string.hour));
            box.setTextSize(20);
            // The tag holds the hour, 0 to 23; onClick reads it back to find which character to
            // change.
            box.setTag(i);
            box.setChecked(hours.charAt(i) == '1');
            box.setOnClickListener(this);
            hourGrid.addView(box);
        }
        onOffBox = findViewById(R.id.baoshibox);
        // Anything but "0", including a never-set "", shows the chime as on.
        onOffBox.setChecked(!SettingsStore.getSetting(12).equals("0"));
        hourGrid.setVisibility(onOffBox.isChecked() ? View.VISIBLE : View.GONE);
        onOffBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setSetting(onOffBox.isChecked() ? "1" : "0", 12);
                // Turned on by hand: the missed-chime count (47) is put past 3, the count at
                // which the chime turns itself off, so it stays on from now on.
                if (onOffBox.isChecked())
                    SettingsStore.setSetting("3", 47);
                hourGrid.setVisibility(onOffBox.isChecked() ? View.VISIBLE : View.GONE);
            }
        });
    }

    // an hour's box
    @Override
    public void onClick(View v) {
        int hour = (Integer) v.getTag();
        // Example: checking the box for hour 5 makes the sixth character "1" and keeps the other
        // 23, then the whole string is saved.
        hours = hours.substring(0, hour) + (((CheckBox) v).isChecked() ? "1" : "0") + hours.substring(hour + 1);
        SettingsStore.setSetting(hours, 13);
    }
}
