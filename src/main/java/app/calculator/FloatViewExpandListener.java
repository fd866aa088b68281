/*
 * Click handler on the floating view that dismisses the ad overlay through MyReceiver.dismissAd
 * and then calls the receiver's returnToApp.
 */
package app.calculator;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

public class FloatViewExpandListener implements View.OnClickListener {
    public final MyReceiver receiver;

    public FloatViewExpandListener(MyReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(View v) {
        MyReceiver.dismissAd(this.receiver);
        this.receiver.returnToApp();
    }
}
