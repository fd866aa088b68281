/*
 * Click handler for the third tab slot; it calls Mainphone.switchTab on the given Mainphone with
 * slot 2 and a second argument of 0.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.Mainphone;

public class MainphoneSlot2ClickListener implements View.OnClickListener {
    public final Mainphone mainphone;

    public MainphoneSlot2ClickListener(Mainphone mainphone) {
        this.mainphone = mainphone;
    }

    @Override
    public void onClick(View v) {
        Mainphone.switchTab(this.mainphone, 2, 0);
    }
}
