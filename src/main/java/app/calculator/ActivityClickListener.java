package app.calculator;

import android.view.View;

import com.example.oldmanphone.JisuanmainActivity;

public class ActivityClickListener implements View.OnClickListener {
    public final JisuanmainActivity activity;

    public ActivityClickListener(JisuanmainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        JisuanmainActivity.selectTab(this.activity, 2, 0);
    }
}
