package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Instructions shown over the system screens while the home app is chosen. Extra "step": 1 clear
 * the old home app's default, 2 choose this app, 3 choose the original home app.
 */
public class Setexplain_launcherl extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setexplain_launcherl);
        int step = getIntent().getIntExtra("step", 1);
        ((TextView) findViewById(R.id.steptext)).setText(step == 3 ? R.string.launcherstep3 : step == 2 ? R.string.launcherstep2 : R.string.launcherstep1);
        findViewById(R.id.closebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }
}
