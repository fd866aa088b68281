/*
 * Builds a sent-status PendingIntent tagged with the recipient's number, then hands the text to
 * SmsManager as one message or as several parts.
 */
package app.calculator;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends a text message through the platform SmsManager. The sent result comes back as the
 * "SENT_SMS_ACTION" broadcast (SmsReceiver), carrying the number exactly as it was passed in.
 */
public class SmsSender {
    public static final String EXTRA_PHONE = "phone";
    public final Context context;

    public SmsSender(Context context) {
        this.context = context;
    }

    /**
     * The id is the PendingIntent request code, so each recipient of one round keeps its own
     * sent intent.
     */
    public void sendSms(String phone, String text, int id) {
        // setPackage makes the broadcast explicit, so only this app's own receiver gets the sent
        // status.
        Intent sent = new Intent("SENT_SMS_ACTION");
        sent.setPackage(context.getPackageName());
        sent.putExtra(EXTRA_PHONE, phone);
        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent that has the same id, so two
        // sends in flight under one id would both report the later number.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, id, sent, flags);
        SmsManager smsManager = SmsManager.getDefault();
        // 70 characters always fit one message, even as UCS-2 (Chinese text).
        if (text.length() > 70) {
            ArrayList<String> parts = smsManager.divideMessage(text);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            // Every part shares the one sent intent, so the receiver hears SENT_SMS_ACTION once
            // per part rather than once per message.
            for (int i = 0; i < parts.size(); i++) sentIntents.add(sentIntent);
            smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, null);
        } else {
            smsManager.sendTextMessage(phone, null, text, sentIntent, null);
        }
    }
}
