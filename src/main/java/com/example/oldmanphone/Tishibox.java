/*
 * Shows the text passed in the "tishitext" extra as a message box and closes it in several ways:
 * the close button, any touch on the layout or the text, the Back key, or a timer ten seconds
 * after creation. Every path goes through dismiss, which finishes the activity and sets its
 * transition.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tishibox extends Activity implements OnTouchListener {
    public Handler handler = new Handler();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tishibox);
        ((ImageButton) findViewById(R.id.closebtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Tishibox.this.dismiss();
            }
        });
        ((RelativeLayout) findViewById(R.id.mainLayout)).setOnTouchListener(this);
        TextView tishitext = (TextView) findViewById(R.id.messagetxt);
        // The text can scroll, but its touch listener below also closes the box, so the first
        // touch on it dismisses the box.
        tishitext.setMovementMethod(ScrollingMovementMethod.getInstance());
        tishitext.setOnTouchListener(this);
        Bundle data = getIntent().getExtras();
        // Without extras the text keeps whatever the layout supplies.
        if (data != null) {
            tishitext.setText(data.getString("tishitext"));
        }
        // close the box automatically after ten seconds
        this.handler.postDelayed(new Runnable() {
            public void run() {
                // Skips the call when the box is already closing, so dismiss does not run twice.
                if (!Tishibox.this.isFinishing()) {
                    Tishibox.this.dismiss();
                    Tishibox.this.handler.removeCallbacks(this);
                }
            }
        }, 10000);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the box and the event is consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        dismiss();
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public final void dismiss() {
        finish();
        // Called right after finish so that it applies to this closing transition.
        overridePendingTransition(-1, -1);
    }

    public boolean onTouch(View v, MotionEvent event) {
        dismiss();
        // Returns false, so the touch is not consumed and the views still get it after dismiss.
        return false;
    }
}
