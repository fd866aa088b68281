/*
 * Lists the phone numbers stored in the SQLite table phoneblacklist, shows each with its contact's
 * display name when one is found, and lets the user remove a number after a confirmation dialog.
 * onCreate wires the views and the adapter, then reloadEntries reads every tel value into entries
 * and refreshes the list. A row's delete button stores its position in selectedIndex before
 * showing the message box. onActivityResult, given result code 20000 and non-null data, deletes
 * the number at that index and reloads. After a removal, both the return button and the back key
 * finish with result code 2.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.calculator.DbHelper;
import app.calculator.ContactHelper;

import java.util.ArrayList;

public class Blacklist extends Activity {
    /**
     * Holds the table rows in query order. Adapter positions index straight into this list, and
     * each name is filled in lazily by getView.
     */
    public ArrayList<BlacklistEntry> entries = new ArrayList<Blacklist.BlacklistEntry>();
    public BlacklistAdapter adapter;
    public TextView titleView;
    public ListView listView;
    /**
     * -1 means no row is chosen. It is set from the delete button's tag and read later by
     * onActivityResult.
     */
    public int selectedIndex = -1;
    /**
     * Becomes true after any deletion so that leaving the screen reports result 2.
     */
    public boolean changed = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == 20000 && data != null) {
                // The bounds check guards against a stale index if the list shrank after the
                // button was tapped.
                if (selectedIndex != -1 && selectedIndex < entries.size()) {
                    // delete from db
                    DbHelper dh = new DbHelper();
                    // The number is bound as a parameter, so every row holding that exact tel is
                    // deleted, including any duplicates.
                    String[] args = new String[]{entries.get(selectedIndex).number};
                    dh.ensureOpen();
                    // The table is created first because a delete on a missing table would raise
                    // an SQLite error.
                    DbHelper.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                    DbHelper.db.execSQL("delete from phoneblacklist where tel=?", args);
                    changed=true;
                    reloadEntries();
                    dh.checkOpen();
                }
            }
        } catch (Exception ex2) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only a changed list is handled here; otherwise the key falls through to the
                // default Activity handling.
                if (changed) {
                    if (changed) this.setResult(2);
                    this.finish();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds entries from scratch. Names start as null so getView looks them up again for every
     * row.
     */
    public final void reloadEntries() {
        entries.clear();
        DbHelper dh = new DbHelper();
        final Cursor cur = dh.query("create table if not exists phoneblacklist(ID integer primary key,tel text)",
                "select tel from phoneblacklist");
        // The loop reads from the cursor's current position until it passes the last row, so it
        // expects dh.query to return a cursor already on its first row.
        while (cur.isAfterLast() == false) {
            BlacklistEntry entry = new BlacklistEntry();
            entry.name = null;
            entry.number = cur.getString(0);
            entries.add(entry);
            cur.moveToNext();
        }
        cur.close();
        dh.checkOpen();
        // For example, with 3 rows the title reads "3个" followed by the blacklist string.
        titleView.setText(entries.size() + "个" + this.getString(R.string.blacklist));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blacklist);
        titleView = (TextView) this.findViewById(R.id.navigationTitle);
        listView = (ListView) this.findViewById(R.id.listView1);
        ImageButton retbtn = (ImageButton) this.findViewById(R.id.returnbtn);
        retbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (changed) setResult(2);
                finish();
            }
        });
        adapter = new BlacklistAdapter();
        listView.setAdapter(adapter);
        // This call must come after the adapter is created because reloadEntries calls
        // adapter.notifyDataSetChanged.
        reloadEntries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        entries.clear();
    }

    public static class ViewHolder {
        public TextView nameView, numberView;
        public ImageButton deleteButton;
    }

    public class BlacklistEntry {
        public String name;
        public String number;
    }

    public class BlacklistAdapter extends BaseAdapter implements View.OnClickListener {
        public LayoutInflater inflater;
        /**
         * Reused for each contact lookup and closed right after it.
         */
        public Cursor cur = null;

        public BlacklistAdapter() {
            inflater = (LayoutInflater) Blacklist.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // A new row is inflated only when none is recycled. The holder keeps the looked-up
            // child views so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.activity_blacklistitem, parent, false);
                holder.nameView = (TextView) rowView.findViewById(R.id.textView1);
                holder.numberView = (TextView) rowView.findViewById(R.id.textView2);
                holder.deleteButton = (ImageButton) rowView.findViewById(R.id.delbtn);
                holder.deleteButton.setOnClickListener(this);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The tag is reset on every bind because a recycled row may now show a different
            // position. onClick parses it back.
            holder.deleteButton.setTag(position);
            if (entries.get(position).name == null) {
                // look up the contact name for this number
                String[] params = ContactHelper.normalizeNumbers(entries.get(position).number);
                String sel = "";
                for (int i = 0; i < params.length; ++i) {
                    if (sel.isEmpty() == false) sel = sel + " or ";
                    sel = sel + " REPLACE(data1,' ','') =?";
                }
                cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, sel, params, null);
                if (cur != null) {
                    // Only the first matching contact's name is used.
                    if (cur.moveToNext()) {
                        entries.get(position).name = cur
                                .getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    }
                    cur.close();
                }
            }
            // An empty string marks a lookup that found nothing, so later binds skip the query and
            // the name view is hidden.
            if (entries.get(position).name == null) entries.get(position).name = "";

            holder.nameView.setVisibility(entries.get(position).name.equals("") ? View.GONE : View.VISIBLE);
            holder.nameView.setText(entries.get(position).name);
            holder.numberView.setText(entries.get(position).number);

            return rowView;
        }

        @Override
        public void onClick(View view) {
            selectedIndex = Integer.parseInt(view.getTag().toString());
            switch (view.getId()) {
                case R.id.delbtn:
                    // delete confirmation
                    ContactHelper.showMessageBox(Blacklist.this, Blacklist.this.getString(R.string.MessageTitle), Blacklist.this.getString(R.string.removeblacklistmsg), Blacklist.this.getString(R.string.button_yes), Blacklist.this.getString(R.string.button_no), 0, "", 0);
                    break;
            }
        }
    }
}
