/*
 * Forwards a click to JisuanmainActivity.selectTab for the held activity, passing 2 as the slot
 * and 0 as the last argument.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.JisuanmainActivity;

public class JisuanmainSlot2ClickListener implements View.OnClickListener {
    public final JisuanmainActivity activity;

    public JisuanmainSlot2ClickListener(JisuanmainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JisuanmainActivity.selectTab(this.activity, 2, 0);
    }
}
