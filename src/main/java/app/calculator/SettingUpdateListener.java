/*
 * Reacts to an update check by flagging the version row of the settings list and redrawing it, but
 * only for result 1 while the list still has items.
 */
package app.calculator;

import com.example.oldmanphone.setting;

/**
 * The settings screen's answer to its update check: a newer version shows the new mark and the
 * update button on the version row (row 17).
 */
public class SettingUpdateListener implements UpdateChecker.ResultCallback {
    public final setting activity;

    public SettingUpdateListener(setting activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(final int result, String errorInfo) {
        // The list and adapter are changed inside runOnUiThread, so the result may be reported
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A closed settings screen has an empty list.
                if (result != 1 || activity.items.size() == 0)
                    return;
                activity.items.get(17).hasNewFlag = true;
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
}
