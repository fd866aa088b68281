/*
 * Lets the user record a custom sound for each dial key. The grid shows the ten keys, a tap opens
 * Record with the target file name, and on return the grid redraws so newly recorded keys turn
 * green. Whether a key is recorded is checked on disk each time a cell is drawn, so nothing is
 * cached.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import app.calculator.AppSettings;

import java.io.File;

/**
 * Keypad of the ten digit keys. A tap records that key's sound through Record, which saves it as
 * storageDir/soundfile<key>.amr, the name the dial pad plays in sound mode 2. Recorded keys show green.
 */
public class Configsound extends Activity {
    /**
     * Positions 0 to 8 hold 1 to 9 and position 9 holds 0. File names use these strings, so
     * position 9 maps to soundfile0.amr.
     */
    public String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    public GridView keypadGrid;
    public KeyAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_configsound);
        ((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        keypadGrid = (GridView) findViewById(R.id.gridView1);
        adapter = new KeyAdapter();
        keypadGrid.setAdapter(adapter);
        keypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Configsound.this, Record.class);
                // Only the file name is passed. isRecorded looks for it in AppSettings.voiceDir,
                // so the recording must land there for the key to turn green.
                intent.putExtra("soundfile", "soundfile" + keys[position] + ".amr");
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Record returns 1 once the sound is saved: the key turns green.
        if (resultCode == 1) {
            adapter.notifyDataSetChanged();
        }
    }

    public final boolean isRecorded(int position) {
        // Example: position 9 checks voiceDir + "/soundfile0.amr".
        return new File(AppSettings.voiceDir + "/soundfile" + keys[position] + ".amr").exists();
    }

    public class KeyAdapter extends BaseAdapter {
        public LayoutInflater inflater = getLayoutInflater();

        public int getCount() {
            return keys.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_phonenumberitem, parent, false);
                // The icon is hidden once, when the cell is inflated. Recycled cells come from
                // this adapter, so they are already hidden.
                convertView.findViewById(R.id.imageView1).setVisibility(View.GONE);
            }
            TextView keyText = (TextView) convertView.findViewById(R.id.textView1);
            keyText.setText(keys[position]);
            // The colour is set on every bind, since a recycled cell may still be green from
            // another key.
            keyText.setTextColor(isRecorded(position) ? Color.parseColor("#2E7D32") : Color.BLACK);
            return convertView;
        }
    }
}
