/*
 * Click handler that hides the floating call-info overlay: it zeroes the missed-call count and
 * detaches MyReceiver's shared callInfoView when it is attached.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

public class FloatViewCloseListener implements View.OnClickListener {
    public FloatViewCloseListener(MyReceiver myReceiver) {
    }

    @Override
    public void onClick(View v) {
        AppSettings.missedCalls = 0;
        if (MyReceiver.callInfoView != null) {
            // The parent check skips a view that is not on screen, and the catch covers a removal
            // that still fails because the window manager no longer holds the view.
            try {
                if (MyReceiver.callInfoView.getParent() != null) {
                    MyReceiver.windowManager.removeView(MyReceiver.callInfoView);
                }
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
