/*
 * Lets the user drag MyReceiver's floating adView around the screen and keeps the last position.
 * Touch-down stores the finger's raw position and the window's current x/y in fields on the shared
 * receiver. Each move adds the finger's offset to that start point, and only moves the window once
 * the offset reaches 30 pixels. It then saves the new coordinates as settings 54 and 55. The
 * dragged flag is returned as the consumed result, so a short press is left for click handling.
 */
package app.calculator;

import android.view.MotionEvent;
import android.view.View;

import app.io.SettingsStore;
import com.example.oldmanphone.MyReceiver;

public class FloatViewDragListener implements View.OnTouchListener {
    public final MyReceiver receiver;

    public FloatViewDragListener(MyReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.receiver.touchStartY = event.getRawY();
                this.receiver.touchStartX = event.getRawX();
                this.receiver.dragStartY = MyReceiver.adLayoutParams.y;
                this.receiver.dragStartX = MyReceiver.adLayoutParams.x;
                this.receiver.dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Target = window start + finger offset; e.g. window x=100, finger moves from 400
                // to 450, so dragX becomes 150.
                this.receiver.dragY = (event.getRawY() - this.receiver.touchStartY) + this.receiver.dragStartY;
                this.receiver.dragX = (event.getRawX() - this.receiver.touchStartX) + this.receiver.dragStartX;
                // Movements under 30px are treated as a tap, not a drag
                if (Math.abs(Math.abs(this.receiver.dragX) - Math.abs(MyReceiver.adLayoutParams.x)) < 30.0f && Math.abs(Math.abs(this.receiver.dragY) - Math.abs(MyReceiver.adLayoutParams.y)) < 30.0f) {
                    // Returns false until a real drag has begun, leaving a small jitter unconsumed
                    // so the press can still count as a click.
                    return this.receiver.dragged;
                }
                // Once set, every later event in this gesture reports consumed, including the
                // final ACTION_UP.
                this.receiver.dragged = true;
                MyReceiver.adLayoutParams.y = (int) this.receiver.dragY;
                MyReceiver.adLayoutParams.x = (int) this.receiver.dragX;
                if (MyReceiver.adView.getParent() != null) {
                    MyReceiver.windowManager.updateViewLayout(MyReceiver.adView, MyReceiver.adLayoutParams);
                    // Positions are saved only while the view is attached and its layout was
                    // actually updated.
                    SettingsStore.setSetting(String.valueOf(this.receiver.dragX), 54);
                    SettingsStore.setSetting(String.valueOf(this.receiver.dragY), 55);
                }
                return true;
        }
        return this.receiver.dragged;
    }
}
