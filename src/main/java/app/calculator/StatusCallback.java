/*
 * Receives status codes from ContactHelper and updates MainActivity's views: 1 shows the settings
 * counter and an info message, 2 stores the text as the call button's tag and shows the button, 3
 * shows an info text, and other codes are ignored.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.MainActivity;

public class StatusCallback implements ContactHelper.StateListener {
    public final MainActivity activity;

    public StatusCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void showStatus(int message, String text) {
        try {
            // Any exception from the view calls is caught and printed, so a status update never
            // reaches the caller as a failure.
            switch (message) {
                case 1:
                    this.activity.settingCountText.setVisibility(View.VISIBLE);
                    this.activity.showInfo("\u6709\u65b0\u7684\u7cfb\u7edf\u6d88\u606f");
                    return;
                case 2:
                    this.activity.callButton.setTag(text);
                    this.activity.callButton.setVisibility(View.VISIBLE);
                    return;
                case 3:
                    MainActivity.showInfoText(this.activity, "\u7f51\u7edc\u6709\u53d8\u5316");
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
