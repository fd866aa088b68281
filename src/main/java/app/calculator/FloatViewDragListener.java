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
            case 0:
                this.receiver.touchStartY = event.getRawY();
                this.receiver.answerStartX = event.getRawX();
                this.receiver.answerStartY = (float) MyReceiver.adLayoutParams.y;
                this.receiver.adTouchStartY = (float) MyReceiver.adLayoutParams.x;
                this.receiver.lockShown = false;
                break;
            case 2:
                this.receiver.answerY = (event.getRawY() - this.receiver.touchStartY) + this.receiver.answerStartY;
                this.receiver.adX = (event.getRawX() - this.receiver.answerStartX) + this.receiver.adTouchStartY;
                // Movements under 30px are treated as a tap, not a drag
                if (Math.abs(Math.abs(this.receiver.adX) - ((float) Math.abs(MyReceiver.adLayoutParams.x))) < 30.0f && Math.abs(Math.abs(this.receiver.answerY) - ((float) Math.abs(MyReceiver.adLayoutParams.y))) < 30.0f) {
                    return this.receiver.lockShown;
                }
                this.receiver.lockShown = true;
                MyReceiver.adLayoutParams.y = (int) this.receiver.answerY;
                MyReceiver.adLayoutParams.x = (int) this.receiver.adX;
                if (MyReceiver.adView.getParent() != null) {
                    MyReceiver.windowManager.updateViewLayout(MyReceiver.adView, MyReceiver.adLayoutParams);
                    SettingsStore.setSetting(String.valueOf(this.receiver.adX), 54);
                    SettingsStore.setSetting(String.valueOf(this.receiver.answerY), 55);
                }
                return true;
        }
        return this.receiver.lockShown;
    }
}
