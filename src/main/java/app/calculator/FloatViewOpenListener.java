/*
 * Opens Mainphone from the floating call-info view and clears the overlay. It starts the activity
 * with a "notification" extra of "1", zeroes the missed-call count, removes callInfoView if it is
 * attached, and finally calls MyReceiver.hideLockView.
 */
package app.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.oldmanphone.Mainphone;
import com.example.oldmanphone.MyReceiver;

public class FloatViewOpenListener implements View.OnClickListener {
    public final MyReceiver receiver;

    public FloatViewOpenListener(MyReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(View v) {
        Bundle b = new Bundle();
        b.putString("notification", "1");
        Intent intent = new Intent(MyReceiver.appContext, Mainphone.class);
        intent.putExtras(b);
        // NEW_TASK is required because the activity is started from a plain context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyReceiver.appContext.startActivity(intent);
        AppSettings.missedCalls = 0;
        if (MyReceiver.callInfoView != null) {
            try {
                if (MyReceiver.callInfoView.getParent() != null) {
                    MyReceiver.windowManager.removeView(MyReceiver.callInfoView);
                }
            } catch (IllegalArgumentException e) {
            }
        }
        MyReceiver.hideLockView(this.receiver);
    }
}
