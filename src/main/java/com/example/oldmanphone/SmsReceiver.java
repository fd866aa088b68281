package com.example.oldmanphone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.LocationHelper;
import app.calculator.SmsCallback;
import app.calculator.SmsSender;
import app.io.SettingsStore;

/**
 * "SENT_SMS_ACTION" (registered by phoneService): the sent result of SmsSender, 1 sent / 0 failed,
 * goes to the listener of the open screen (Sos, Safety).
 * SMS_RECEIVED (manifest): counts the new message for the desktop's SMS tile, and with location
 * sharing on (setting 2) answers the text "位置" from a location member (table locationmenber)
 * with the phone's position by SMS. Requests wait in table locationlist (nums: requests so far,
 * needlocation 1: answer pending) until a fix is found.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void onSmsResult(int resultCode, String phoneNumber);
    }

    public static SmsListener listener;
    public static SmsCallback callback;
    public static final String LOCATION_REQUEST = "位置";
    public static final String CREATE_LIST = "create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("SENT_SMS_ACTION".equals(action)) {
            if (listener != null)
                listener.onSmsResult(getResultCode() == Activity.RESULT_OK ? 1 : 0, intent.getStringExtra(SmsSender.EXTRA_PHONE));
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0 || messages[0] == null) return;
            AppSettings.unreadSms++;
            if (callback != null) callback.onSms();
            StringBuilder body = new StringBuilder();
            for (SmsMessage m : messages) body.append(m.getMessageBody());
            String from = messages[0].getOriginatingAddress();
            if (from != null && LOCATION_REQUEST.equals(body.toString().trim()) && SettingsStore.getSetting(2).equals("1"))
                answerLocation(context.getApplicationContext(), from);
        }
    }

    public static void answerLocation(final Context context, String from) {
        DbHelper helper = new DbHelper();
        String[] numbers = ContactHelper.normalizeNumbers(from);
        String where = "";
        for (int i = 0; i < numbers.length; i++) {
            if (!where.isEmpty()) where += " or ";
            where += " REPLACE(phoneNumber,' ','') =?";
        }
        Cursor c = helper.queryWithArgs("create table if not exists locationmenber(ID integer primary key,phoneNumber text)",
                "select phoneNumber from locationmenber where " + where, numbers);
        boolean member = c.getCount() > 0;
        c.close();
        if (!member) return;
        c = helper.queryWithArgs(CREATE_LIST, "select ID from locationlist where " + where, numbers);
        if (c.getCount() > 0)
            DbHelper.db.execSQL("update locationlist set nums=nums+1,needlocation=1 where ID=?", new Object[]{c.getLong(0)});
        else
            DbHelper.db.execSQL("insert into locationlist (phoneNumber,nums,needlocation) values (?,1,1)", new Object[]{from});
        c.close();
        LocationHelper.requestLocation(context, false, new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(int type, double latitude, double longitude, float accuracy, String address) {
                if (type != 1) return;
                String text = context.getString(R.string.locationsms, address, (int) accuracy);
                DbHelper helper = new DbHelper();
                Cursor c = helper.query(CREATE_LIST, "select phoneNumber from locationlist where needlocation=1");
                SmsSender sender = new SmsSender(context);
                int id = 1;
                while (!c.isAfterLast() && c.getCount() > 0) {
                    sender.sendSms(c.getString(0), text, id++);
                    c.moveToNext();
                }
                c.close();
                DbHelper.db.execSQL("update locationlist set needlocation=0");
            }
        });
    }
}
