/*
 * Lets the user tick up to three phone contacts as SOS contacts, keeping their numbers in the sos
 * table, and edit the SOS message text kept as setting 8. loadContacts fills the list: on API 23
 * and above it first makes sure READ_CONTACTS is granted, then reads the stored numbers and passes
 * them with the current search text to ContactLoader. The list it gets back replaces contacts,
 * which ContactAdapter draws by position. Typing in the search box schedules one reload a second
 * later through handler and searchRunnable, with searchPending keeping it to one. Ticking or
 * unticking a row inserts or deletes sos rows in ContactAdapter.onClick, and a result code of
 * 20000 in onActivityResult empties the table and unticks every row.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.io.SettingsStore;
import app.calculator.ContactLoader;
import app.calculator.ContactLoader.ContactItem;
import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;

import java.util.ArrayList;

public class Sossetting extends Activity {
    public ListView listView;
    public ContactAdapter contactAdapter;
    /**
     * True from the first edit of the search text until searchRunnable has run, so that edits made
     * in between do not queue more searches.
     */
    public boolean searchPending = false;
    public ImageButton searchButton;
    public RelativeLayout searchLayout;
    public EditText searchText;
    public TextView noContactText;
    public TextView smsText;
    public DbHelper dbHelper;
    /**
     * Replaced by a new list on each loadContacts call, never changed in place there. The adapter
     * reads it by position, so every replacement must be followed by notifyDataSetChanged.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
    public final Handler handler = new Handler();
    public Runnable searchRunnable = new Runnable() {
        public void run() {
            // Reads the search box at run time, so letters typed during the one second wait are
            // included in this search.
            Sossetting.searchContacts(Sossetting.this);
            // Clearing the flag after the search lets the next edit schedule a new one.
            Sossetting.this.searchPending = false;
            // Drops any copy of this runnable still waiting in the handler queue. onDestroy
            // removes it as well.
            Sossetting.this.handler.removeCallbacks(Sossetting.this.searchRunnable);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sossetting);
        ImageButton returnbutton = (ImageButton) findViewById(R.id.returnbtn);
        returnbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Sossetting.this.finish();
            }
        });
        this.searchLayout = (RelativeLayout) findViewById(R.id.searchlayout);
        // The search bar starts hidden, and the search button toggles it between shown and hidden.
        this.searchLayout.setVisibility(View.GONE);
        this.searchButton = (ImageButton) findViewById(R.id.searchbtn);
        this.searchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Sossetting.this.searchLayout.setVisibility(Sossetting.this.searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        ImageButton delButton = (ImageButton) findViewById(R.id.ImageButton01);
        delButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Emptying the text fires the search box watcher, so this also schedules a reload
                // of the full, unfiltered list.
                Sossetting.this.searchText.setText("");
            }
        });
        this.searchText = (EditText) findViewById(R.id.searchtext);
        this.searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                // debounce the search so the contact list is reloaded once per second at most
                if (!Sossetting.this.searchPending) {
                    // For example, typing "ab" quickly posts a single search at the first letter,
                    // and it runs about one second later with "ab" as the search text.
                    Sossetting.this.searchPending = true;
                    Sossetting.this.handler.postDelayed(Sossetting.this.searchRunnable, 1000);
                }
            }
        });
        this.noContactText = (TextView) findViewById(R.id.nocontact);
        this.noContactText.setVisibility(View.GONE);
        this.smsText = (TextView) findViewById(R.id.sossmstext);
        // An empty setting keeps the text that the layout supplies.
        String smstxt = SettingsStore.getSetting(8);
        if (smstxt.length() > 0) {
            this.smsText.setText(smstxt);
        }
        this.smsText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                // Every single edit is written to setting 8 at once. There is no save button.
                SettingsStore.setSetting(str, 8);
            }
        });
        ((Button) findViewById(R.id.clearbtn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Only asks for confirmation here. Nothing in this handler touches the stored
                // rows.
                ContactHelper.showMessageBox(Sossetting.this, Sossetting.this.getString(R.string.MessageTitle), Sossetting.this.getString(R.string.confirm) + Sossetting.this.getString(R.string.sosclearcontact) + "?", Sossetting.this.getString(R.string.button_yes) + "", Sossetting.this.getString(R.string.button_no), 0, "", 0);
            }
        });
        // dbHelper and the adapter have to be set before loadContacts runs, because it queries
        // dbHelper and notifies contactAdapter.
        this.dbHelper = new DbHelper();
        this.listView = (ListView) findViewById(R.id.listView1);
        this.contactAdapter = new ContactAdapter();
        this.listView.setAdapter(this.contactAdapter);
        loadContacts();
    }

    public void onDestroy() {
        super.onDestroy();
        this.contacts.clear();
        // Stops a search still waiting to run. Without it, searchRunnable could call loadContacts
        // after dbHelper has been set to null below.
        this.handler.removeCallbacks(this.searchRunnable);
        this.dbHelper.checkOpen();
        this.dbHelper = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // With result 20000 and non-null data, the table is created if it is missing and then
            // emptied. The in-memory ticks are cleared to match, so the list shows no selection
            // without a reload. Any exception is printed and ignored.
            if (resultCode == 20000 && data != null) {
                this.dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                DbHelper.db.execSQL("delete from sos");
                for (int i = 0; i < this.contacts.size(); i++) {
                    this.contacts.get(i).selected = false;
                }
                this.contactAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the contacts request made in loadContacts. Any denial leaves the
        // no-permission text showing.
        if (requestCode == 1) {
            // The grant results are scanned and one denial stops the scan. With an empty array the
            // result stays true and the list is reloaded.
            boolean result = true;
            int length = grantResults.length;
            int i = 0;
            while (i < length) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    result = false;
                    break;
                }
                i++;
            }
            if (result) {
                loadContacts();
            }
        }
    }

    /**
     * Static entry point used by searchRunnable. It returns whatever loadContacts returns.
     */
    public static boolean searchContacts(Sossetting sossetting) {
        return sossetting.loadContacts();
    }

    /**
     * Returns false only when the permission is missing or ContactLoader returns null. An empty
     * list, with or without a search, still returns true.
     */
    public final boolean loadContacts() {
        String[] sosnumber;
        if (VERSION.SDK_INT >= 23) {
            boolean result = true;
            ArrayList<String> permissionList = new ArrayList<String>();
            String[] permissions = new String[]{"android.permission.READ_CONTACTS"};
            int length = permissions.length;
            int i = 0;
            while (i < length) {
                String permission = permissions[i];
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
                i++;
            }
            // A missing permission is requested with request code 1 and the list is left as it
            // was. onRequestPermissionsResult calls this method again once everything is granted.
            if (permissionList.size() != 0) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
                result = false;
            }
            if (!result) {
                this.noContactText.setVisibility(View.VISIBLE);
                this.noContactText.setText(getString(R.string.read_contacts_no));
                return false;
            }
        }
        // The create statement is passed along with the select, so the query also works on a
        // device where the sos table has never been written.
        Cursor cursorall = this.dbHelper.query("create table if not exists sos(ID integer primary key,phoneNumber text)", "select phoneNumber from sos");
        // Copies each stored phoneNumber into sosnumber in row order. When there are no rows,
        // sosnumber is null rather than an empty array.
        if (cursorall.getCount() > 0) {
            sosnumber = new String[cursorall.getCount()];
            int j = 0;
            while (!cursorall.isAfterLast()) {
                sosnumber[j] = cursorall.getString(cursorall.getColumnIndex("phoneNumber"));
                cursorall.moveToNext();
                j++;
            }
        } else {
            sosnumber = null;
        }
        cursorall.close();
        this.noContactText.setVisibility(View.GONE);
        String searchtext = this.searchText.getText().toString();
        // The stored numbers go to ContactLoader together with the search text, and the list it
        // returns becomes the new contacts.
        this.contacts = new ContactLoader().loadContacts(this, searchtext, sosnumber);
        // A null result is handled like a missing permission. An empty list is set so that
        // getCount still works, and the no-permission text is shown.
        if (this.contacts == null) {
            this.contacts = new ArrayList<ContactItem>();
            this.noContactText.setVisibility(View.VISIBLE);
            this.noContactText.setText(getString(R.string.read_contacts_no));
            this.contactAdapter.notifyDataSetChanged();
            return false;
        } else if (this.contacts.size() != 0) {
            this.contactAdapter.notifyDataSetChanged();
            return true;
        } else {
            this.noContactText.setVisibility(View.VISIBLE);
            // An empty result uses nofind while a search is typed and nocontact otherwise. For
            // example, searching "zz" with no match shows nofind.
            this.noContactText.setText(getString(searchtext.length() > 0 ? R.string.nofind : R.string.nocontact));
            this.contactAdapter.notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Draws one row per entry of contacts and also listens to every row's checkbox, so a tick goes
     * straight to the sos table.
     */
    public class ContactAdapter extends BaseAdapter implements OnClickListener {
        public LayoutInflater inflater = ((LayoutInflater) Sossetting.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the ContactItem. Callers must index contacts
            // themselves.
            return Integer.valueOf(position);
        }

        public int getCount() {
            return Sossetting.this.contacts.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused. The ViewHolder kept in the tag saves
            // repeated findViewById lookups for reused rows.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.activity_location_item, null);
                holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rowlayout);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox1);
                // One listener, this adapter, serves every checkbox. The row is told apart by the
                // tag set below.
                holder.checkBox.setOnClickListener(this);
                // Name and phone sizes come from AppSettings.getTextSize with offsets of -8 and
                // -6. They are set only when a row is inflated, not when it is reused.
                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-8));
                holder.phoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-6));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(Sossetting.this.contacts.get(position).name);
            holder.phoneText.setText(Sossetting.this.contacts.get(position).number);
            // The position is set again on every bind, because a reused checkbox would otherwise
            // still carry the position of the row it showed before.
            holder.checkBox.setTag(Integer.valueOf(position));
            Drawable photo = ContactHelper.loadContactPhoto(Sossetting.this.contacts.get(position).contactId, Sossetting.this.contacts.get(position).number, Sossetting.this.contacts.get(position).photoId);
            // Rows without a photo hide the image view instead of showing an empty one. A reused
            // row therefore never keeps an old photo visible.
            if (photo != null) {
                holder.photo.setImageDrawable(photo);
                holder.photo.setVisibility(View.VISIBLE);
            } else {
                holder.photo.setVisibility(View.GONE);
            }
            holder.checkBox.setChecked(Sossetting.this.contacts.get(position).selected);
            // Ticked rows get the FFFFCC background and the others white, so the colour always
            // matches the checkbox.
            holder.rowLayout.setBackgroundResource(Sossetting.this.contacts.get(position).selected ? R.color.FFFFCC : R.color.white);
            return convertView;
        }

        public void onClick(View v) {
            CheckBox cb = null;
            // The tag set in getView gives the row position. onClick fires after the checkbox has
            // toggled, so isChecked below is the new state.
            int position = Integer.parseInt(v.getTag().toString());
            if (v.getId() == R.id.CheckBox1) {
                cb = (CheckBox) v;
                boolean checked = cb.isChecked();
                if (checked) {
                    // at most three SOS contacts may be selected
                    // The stored rows are counted, so contacts hidden by a search count too. The
                    // clicked row is not stored yet. So with three rows already stored, the tick
                    // is undone and nothing is stored.
                    Cursor all = Sossetting.this.dbHelper.query("create table if not exists sos(ID integer primary key,phoneNumber text)", "select id from sos");
                    // With rows A, B and C stored, a fourth tick sees a count of 3. The box is
                    // unticked again and the method returns without touching the table or the
                    // ContactItem.
                    int storedCount = all.getCount();
                    all.close();
                    if (storedCount >= 3) {
                        ContactHelper.showMessageBox(Sossetting.this, Sossetting.this.getString(R.string.MessageTitle), Sossetting.this.getString(R.string.maxcontact), "", "", 1, "", 0);
                        cb.setChecked(false);
                        return;
                    }
                }
                // The number is stored as the contact lists it. Matching below ignores spaces in
                // stored numbers only.
                String phone = Sossetting.this.contacts.get(position).number;
                String where = "";
                if (checked) {
                    // One clause is added per form returned by normalizeNumbers, each bound to one
                    // element of numbers. Two forms give " REPLACE(phoneNumber,' ','') =? or
                    // REPLACE(phoneNumber,' ','') =?".
                    String[] numbers = ContactHelper.normalizeNumbers(phone);
                    for (int i = 0; i < numbers.length; i++) {
                        if (!where.isEmpty()) {
                            where = where + " or ";
                        }
                        where = where + " REPLACE(phoneNumber,' ','') =?";
                    }
                    Cursor c = Sossetting.this.dbHelper.queryWithArgs("create table if not exists sos(ID integer primary key,phoneNumber text)", "select id from sos where " + where, numbers);
                    int count = c.getCount();
                    c.close();
                    // The insert only happens when no stored number matches any form, so ticking
                    // the same number twice, or a contact that shares a stored number, adds no
                    // duplicate row.
                    if (count <= 0) {
                        Sossetting.this.dbHelper.ensureOpen();
                        DbHelper.db.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                        DbHelper.db.execSQL("insert into sos (phoneNumber) values (?)", new String[]{phone});
                    }
                } else {
                    String[] numbers = ContactHelper.normalizeNumbers(phone);
                    for (int i = 0; i < numbers.length; i++) {
                        if (!where.isEmpty()) {
                            where = where + " or ";
                        }
                        where = where + " REPLACE(phoneNumber,' ','') =?";
                    }
                    Sossetting.this.dbHelper.ensureOpen();
                    SQLiteDatabase database = DbHelper.db;
                    database.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                    // Deletes every stored row that matches any form of the number, which can
                    // remove more than the row this contact inserted.
                    database.execSQL("delete from sos where " + where, numbers);
                }
                // The in-memory flag is updated only after the table has changed, and the redraw
                // then repaints the checkbox and the row colour.
                Sossetting.this.contacts.get(position).selected = checked;
                Sossetting.this.contactAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the views of one inflated row. getView stores it in the row's tag and reads it back
     * when the row is reused.
     */
    public static class ViewHolder {
        public RelativeLayout rowLayout;
        public ImageView photo;
        public TextView nameText;
        public TextView phoneText;
        public CheckBox checkBox;
    }
}
