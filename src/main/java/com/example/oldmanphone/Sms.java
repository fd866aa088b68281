package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The desktop's SMS tile: the received text messages, newest first.
 */
public class Sms extends Activity {
    public final ArrayList<String[]> messages = new ArrayList<String[]>();
    public TextView noSmsText;
    public SmsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        ((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        noSmsText = (TextView) findViewById(R.id.nocontact);
        adapter = new SmsAdapter();
        ((ListView) findViewById(R.id.listView1)).setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            noSmsText.setText(R.string.read_sms_no);
            requestPermissions(new String[]{Manifest.permission.READ_SMS}, 1);
            return;
        }
        loadMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadMessages();
    }

    public final void loadMessages() {
        messages.clear();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Cursor c = null;
        try {
            c = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE}, null, null,
                    Telephony.Sms.DATE + " DESC");
            while (c != null && c.moveToNext()) {
                messages.add(new String[]{c.getString(0), format.format(new Date(c.getLong(2))), c.getString(1)});
            }
        } catch (Exception e) {
        } finally {
            if (c != null) c.close();
        }
        noSmsText.setText(R.string.nosms);
        noSmsText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    public class SmsAdapter extends BaseAdapter {
        public int getCount() {
            return messages.size();
        }

        public Object getItem(int position) {
            return messages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.activity_sms_item, parent, false);
            String[] m = messages.get(position);
            ((TextView) v.findViewById(R.id.phone)).setText(m[0]);
            ((TextView) v.findViewById(R.id.time)).setText(m[1]);
            ((TextView) v.findViewById(R.id.body)).setText(m[2]);
            return v;
        }
    }
}
