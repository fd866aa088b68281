/*
 * Edits the text size and the 12-hour clock setting, writes each change at once and shows a sample
 * line in the current size. Any change also flags the desktop for a rebuild and sets the result
 * code the caller asked for. Leaving without a change keeps the default result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.io.SettingsStore;

/**
 * Font size (setting 24, default "20") and the 12-hour clock with period words (setting 32 "1").
 * After a change the screen returns the "returnvalue" extra as its result code.
 */
public class Fontsize extends Activity {
    public int returnValue = 0;
    public TextView sampleText;
    public CheckBox hour12Box;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fontsize);
        Bundle b = getIntent().getExtras();
        if (b != null)
            returnValue = b.getInt("returnvalue");
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sampleText = findViewById(R.id.sampletext);
        sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));

        // The buttons' tags are the sizes; the stored one is checked before the listener is set.
        RadioGroup group = findViewById(R.id.fontgroup);
        String size = SettingsStore.getSetting(24);
        // An unset size counts as "20", so that button is checked on first use.
        if (size.isEmpty())
            size = "20";
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton rb = (RadioButton) group.getChildAt(i);
            // Every button in the group needs a tag holding its size as text.
            if (rb.getTag().toString().equals(size))
                rb.setChecked(true);
        }
        // The listener is set after the loop so the initial setChecked does not fire it. Otherwise
        // the size would be stored again and the desktop marked changed.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's tag is stored as the size; for example, a button tagged
                // "28" saves "28".
                SettingsStore.setSetting(findViewById(checkedId).getTag().toString(), 24);
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));
                changed();
            }
        });

        hour12Box = findViewById(R.id.hour12box);
        // Only "1" counts as on, so an unset value leaves the box unchecked.
        hour12Box.setChecked(SettingsStore.getSetting(32).equals("1"));
        hour12Box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setSetting(hour12Box.isChecked() ? "1" : "0", 32);
                changed();
            }
        });
    }

    // The desktop is rebuilt when the main screen sees desktopChanged on its return.
    public final void changed() {
        AppSettings.desktopChanged = true;
        // The result stays set for the rest of this screen's life, so one change is enough for
        // finish to report it.
        setResult(returnValue);
    }
}
