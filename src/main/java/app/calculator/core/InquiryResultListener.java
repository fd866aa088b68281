/*
 * Turns the reply to an inquiry request into a message box on the Inquiry screen. When the reply
 * cannot be used, it falls back to the connection-error text.
 */
package app.calculator.core;

import app.calculator.ContactHelper;
import app.calculator.ServerRequest;

import com.example.oldmanphone.Inquiry;
import com.example.oldmanphone.R;

import java.util.ArrayList;

/**
 * Shows the server's answer to an inquiry in a message box with request code 1, so that closing the
 * box also closes Inquiry. The server's row 0 carries the text: [0] "Y" on success, [1] the message.
 */
public class InquiryResultListener implements ServerRequest.FetchListener {
    public Inquiry activity;

    public InquiryResultListener(Inquiry activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ArrayList<String[]> results, String resultText) {
        // An empty reply, or a first row with fewer than two cells, is handled exactly like a
        // failed request.
        if (results.size() == 0 || results.get(0).length < 2) {
            onFailure(resultText);
            return;
        }
        boolean ok = results.get(0)[0].equals("Y");
        // The sixth argument is 2 for a "Y" reply and 1 otherwise; the message text always comes
        // from the server row.
        ContactHelper.showMessageBox(activity, activity.getString(R.string.MessageTitle), results.get(0)[1], "", "", ok ? 2 : 1, "", 1);
    }

    @Override
    public void onFailure(String error) {
        ContactHelper.showMessageBox(activity, activity.getString(R.string.MessageTitle), activity.getString(R.string.connectionErr), "", "", 1, "", 1);
    }
}
