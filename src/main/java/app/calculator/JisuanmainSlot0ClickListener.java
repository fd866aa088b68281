/*
 * Forwards a click to JisuanmainActivity.selectTab for the held activity, passing 0 as the slot
 * and 0 as the last argument.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.JisuanmainActivity;

public class JisuanmainSlot0ClickListener implements View.OnClickListener {
    public final JisuanmainActivity activity;

    public JisuanmainSlot0ClickListener(JisuanmainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JisuanmainActivity.selectTab(this.activity, 0, 0);
    }
}
