package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * How to get the app: its download address, and a button that sends it to friends.
 */
public class Share extends Activity {
    public String address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        address = getString(R.string.app_url);
        ((TextView) findViewById(R.id.addresstext)).setText(getString(R.string.downloadaddress) + address);
        findViewById(R.id.sharebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharesubject));
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " " + getString(R.string.downloadaddress) + address);
                startActivity(Intent.createChooser(intent, getString(R.string.sharebtn)));
            }
        });
    }
}
