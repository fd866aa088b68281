/*
 * Dial-pad screen. A twelve-key grid builds a number in an EditText, each digit gives feedback
 * (speech or a recorded clip) chosen by the stored mode, and the call key places the call. Once
 * three or more characters are present, the contacts provider is searched for numbers containing
 * them, and matches are listed above the pad; tapping one fills the input. The static
 * savedHeight/expanded pair tracks whether the keypad grid is shrunk, and setPanelHeight toggles
 * between the two sizes. Runtime permissions for contacts and calls go through ensurePermissions,
 * with onRequestPermissionsResult finishing the call or opening app settings.
 */
package app.calculator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.example.oldmanphone.R;
import com.example.oldmanphone.Tishibox;

import java.util.ArrayList;

public class PhoneDialFragment extends Fragment implements View.OnTouchListener {
    /**
     * Natural height of the keypad grid, captured by the first setPanelHeight call; -1 until then.
     * Being static, it is shared by every instance of the fragment.
     */
    public static int savedHeight = -1;
    /**
     * True while the grid is shrunk. Every setPanelHeight call flips it whatever height is passed,
     * so callers check it first to keep shrink and restore alternating.
     */
    public static boolean expanded = false;
    public ContactListAdapter contactAdapter;
    public ArrayList<ContactEntry> contacts = new ArrayList<>();
    /**
     * Set to false when the contacts permission check fails, which turns the search off; nothing
     * in this class sets it back.
     */
    public boolean contactsReadable = true;
    public ImageButton clearButton;
    /**
     * Cleared while a search runs and by code that fills the input itself, so the resulting text
     * change does not start another search; the watcher resets it at the end of every call.
     */
    public boolean canAutoSearch = true;
    public ListView contactList;
    public KeypadAdapter keypadAdapter;
    public GridView keypadGrid;
    /**
     * Key labels by grid position; index 9 is backspace and 11 the call key, matching the special
     * cases in the click listener and KeypadAdapter.
     */
    public String[] keys;
    /**
     * Per-key feedback: 0 speaks the digit, 2 plays a recorded clip, any other value stays silent.
     * It is loaded from the phonesound table in onCreateView.
     */
    public int mode = 0;
    public EditText phoneInput;
    /**
     * True until the first search, so the contacts permission is checked at most once per fragment
     * instance.
     */
    public boolean permissionRequested = true;
    /**
     * Holds the request start time in milliseconds, then is overwritten with the elapsed time when
     * the result arrives.
     */
    public long permissionRequestTime = 0;
    public SpeechHelper speaker = new SpeechHelper();
    /**
     * Clip file name built for the last key pressed in mode 2.
     */
    public String soundName = "";

    public class ContactEntry {
        public String name;
        public String number;
    }

    public class KeypadAdapter extends BaseAdapter {
        /**
         * Obtained when the adapter is built, so the fragment must already be attached to an
         * activity.
         */
        public LayoutInflater inflater = ((LayoutInflater) PhoneDialFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        public KeypadAdapter() {
        }

        @Override
        public int getCount() {
            return PhoneDialFragment.this.keys.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            KeyViewHolder holder;
            if (convertView == null) {
                holder = new KeyViewHolder();
                convertView = this.inflater.inflate(R.layout.activity_phonenumberitem, null);
                holder.keyText = (TextView) convertView.findViewById(R.id.textView1);
                holder.keyIcon = (ImageView) convertView.findViewById(R.id.imageView1);
                convertView.setTag(holder);
            } else {
                holder = (KeyViewHolder) convertView.getTag();
            }
            // The last key shows the call icon instead of text
            if (position == 11) {
                holder.keyIcon.setVisibility(View.VISIBLE);
                holder.keyText.setVisibility(View.GONE);
            } else {
                holder.keyIcon.setVisibility(View.GONE);
                holder.keyText.setVisibility(View.VISIBLE);
                holder.keyText.setText(PhoneDialFragment.this.keys[position]);
            }
            return convertView;
        }
    }

    /**
     * Shows the fragment's contacts list. It holds no copy of the data, so the list must be
     * followed by notifyDataSetChanged after it changes.
     */
    public class ContactListAdapter extends BaseAdapter {
        public LayoutInflater inflater = ((LayoutInflater) PhoneDialFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        public ContactListAdapter() {
        }

        @Override
        public int getCount() {
            return PhoneDialFragment.this.contacts.size();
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
            ContactViewHolder holder;
            if (convertView == null) {
                holder = new ContactViewHolder();
                convertView = this.inflater.inflate(R.layout.activity_bohaoitem, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
                holder.numberView = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            holder.nameView.setText(PhoneDialFragment.this.contacts.get(position).name);
            holder.numberView.setText(PhoneDialFragment.this.contacts.get(position).number);
            return convertView;
        }
    }

    public static class ContactViewHolder {
        public TextView nameView;
        public TextView numberView;
    }

    public static class KeyViewHolder {
        public TextView keyText;
        public ImageView keyIcon;
    }

    /**
     * Only request 40, from dial, is handled. A full grant retries the call. A denial with no
     * rationale that arrived within 800 ms opens the app's system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // E.g. requested at 10,000 ms and answered at 10,500 gives 500, under the 800 ms limit.
        this.permissionRequestTime = System.currentTimeMillis() - this.permissionRequestTime;
        if (requestCode != 40) {
            return;
        }
        if (permissionsGranted(grantResults)) {
            dial();
        } else if (!rationaleShown(permissions)) {
            // An instant denial means the system no longer shows the dialog, so open the app's settings page
            if (this.permissionRequestTime <= 800) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 15);
            }
        }
    }

    /**
     * Inflates the layout, wires the clear button, match list, input watcher and keypad, sets the
     * key labels and adapters, then loads the feedback mode from the phonesound table.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_phone_number, container, false);
        this.clearButton = (ImageButton) view.findViewById(R.id.clearbtn);
        this.clearButton.setVisibility(View.GONE);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneDialFragment.this.phoneInput.setText("");
            }
        });
        this.contactList = (ListView) view.findViewById(R.id.listView1);
        this.contactList.setVisibility(View.GONE);
        this.contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Cleared first so the setText below fills the input without searching again on
                // the picked number.
                PhoneDialFragment.this.canAutoSearch = false;
                PhoneDialFragment.this.phoneInput.setText(PhoneDialFragment.this.contacts.get(position).number);
                // Restores the grid if scrolling had shrunk it.
                if (PhoneDialFragment.expanded) {
                    PhoneDialFragment.this.setPanelHeight(PhoneDialFragment.savedHeight);
                }
                PhoneDialFragment.this.contactList.setVisibility(View.GONE);
            }
        });
        this.contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling the match list shrinks the grid to 120 px so more rows show; the
                // expanded check stops later scroll events from toggling it back.
                if (!PhoneDialFragment.expanded) {
                    PhoneDialFragment.this.setPanelHeight(120);
                }
            }
        });
        RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.relativelayout1);
        this.phoneInput = (EditText) view.findViewById(R.id.phonenumbertext);
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String phoneNumber = s.toString();
                // The clear button is visible only while the input holds text.
                PhoneDialFragment.this.clearButton.setVisibility(phoneNumber.length() > 0 ? View.VISIBLE : View.GONE);
                // The search starts at three characters; e.g. "12" does nothing and "123"
                // searches.
                if (phoneNumber.length() > 2 && PhoneDialFragment.this.canAutoSearch) {
                    // Cleared during the search so any nested text change skips it.
                    PhoneDialFragment.this.canAutoSearch = false;
                    // On Android 6 and later the permission is checked once; silent=true shows no
                    // dialog, so missing access simply disables the search.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PhoneDialFragment.this.permissionRequested) {
                        PhoneDialFragment.this.permissionRequested = false;
                        if (!PhoneDialFragment.this.ensurePermissions(new String[]{Manifest.permission.READ_CONTACTS}, true, 10, null)) {
                            PhoneDialFragment.this.contactsReadable = false;
                        }
                    }
                    if (PhoneDialFragment.this.contactsReadable) {
                        // Results are rebuilt from scratch on each search.
                        PhoneDialFragment.this.contacts.clear();
                        try {
                            // The input is matched anywhere in the stored number, once with spaces
                            // removed and once with dashes removed; e.g. "555" matches both "0 555
                            // 12" and "0-555-12".
                            String pattern = "%" + phoneNumber + "%";
                            Cursor phoneCursor = PhoneDialFragment.this.getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"display_name", "data1"}, "REPLACE(data1,' ','') LIKE ? or REPLACE(data1,'-','') LIKE ?", new String[]{pattern, pattern}, null);
                            if (phoneCursor != null) {
                                while (phoneCursor.moveToNext()) {
                                    ContactEntry contactEntry = new ContactEntry();
                                    contactEntry.name = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
                                    // Listed numbers pass through stripCountryCode, so they can
                                    // differ from the raw data1 value.
                                    contactEntry.number = ContactHelper.stripCountryCode(phoneCursor.getString(phoneCursor.getColumnIndex("data1")));
                                    if (!TextUtils.isEmpty(phoneNumber)) {
                                        PhoneDialFragment.this.contacts.add(contactEntry);
                                    }
                                }
                                if (PhoneDialFragment.this.contacts.size() > 0) {
                                    PhoneDialFragment.this.contactAdapter.notifyDataSetChanged();
                                }
                                phoneCursor.close();
                            }
                        } catch (Exception e) {
                        }
                        // Hidden when nothing matched, including when the query threw.
                        PhoneDialFragment.this.contactList.setVisibility(PhoneDialFragment.this.contacts.size() > 0 ? View.VISIBLE : View.GONE);
                        // A new search restores the full grid height if it was shrunk.
                        if (PhoneDialFragment.expanded) {
                            PhoneDialFragment.this.setPanelHeight(PhoneDialFragment.savedHeight);
                        }
                    }
                }
                // Reached on every change, so the next edit can search again.
                PhoneDialFragment.this.canAutoSearch = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.keypadGrid = (GridView) view.findViewById(R.id.gridView1);
        this.keypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String phoneNumber = PhoneDialFragment.this.phoneInput.getText().toString();
                // Position 9 is backspace: it drops the last character and does nothing on empty
                // input.
                if (position == 9) {
                    if (phoneNumber.length() > 0) {
                        phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                    }
                } else if (position == 11) {
                    // Position 11 is the call key; returning early leaves the input unchanged.
                    PhoneDialFragment.this.dial();
                    return;
                } else {
                    phoneNumber = phoneNumber + PhoneDialFragment.this.keys[position];
                    // Mode 0 speaks the digit through text-to-speech when speech is available,
                    // otherwise it plays the digit clip through AudioController.
                    if (PhoneDialFragment.this.mode == 0) {
                        if (AppSettings.speechAvailable) {
                            SpeechHelper speechHelper = PhoneDialFragment.this.speaker;
                            String num = PhoneDialFragment.this.keys[position];
                            // The four-argument speak call needs API 21, so on older devices with
                            // speech available nothing is heard.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppSettings.speechAvailable) {
                                try {
                                    // If the engine is bound, the digit is queued after anything
                                    // already speaking; otherwise initTts is handed the digit.
                                    if (SpeechHelper.tts != null && speechHelper.isTtsBound()) {
                                        SpeechHelper.pendingText = "";
                                        if (!TextUtils.isEmpty(num)) {
                                            SpeechHelper.tts.setPitch(1.0f);
                                            SpeechHelper.tts.setSpeechRate(1.0f);
                                            SpeechHelper.tts.speak(num, TextToSpeech.QUEUE_ADD, null, null);
                                        }
                                    } else {
                                        speechHelper.initTts(null, num, 1.0f);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        } else {
                            AudioController.playDigits(PhoneDialFragment.this.getActivity(), PhoneDialFragment.this.keys[position]);
                        }
                    } else if (PhoneDialFragment.this.mode == 2) {
                        // Mode 2 gives each key its own clip; e.g. key 5 maps to soundfile5.amr,
                        // played from the playstarttime stored for it in the sound table.
                        PhoneDialFragment.this.soundName = "soundfile" + PhoneDialFragment.this.keys[position] + ".amr";
                        DbHelper dbHelper = new DbHelper();
                        Cursor c = dbHelper.query("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)", "select playstarttime from sound where filename='" + PhoneDialFragment.this.soundName + "'");
                        if (c.getCount() > 0) {
                            AudioController.playFile(PhoneDialFragment.this.soundName, c.getInt(0));
                        }
                        c.close();
                        dbHelper.checkOpen();
                    }
                }
                // Writing the text back fires the watcher, which may start a contact search.
                PhoneDialFragment.this.phoneInput.setText(phoneNumber);
            }
        });
        // Twelve labels in phone-pad order; the empty last entry is drawn as the call icon.
        this.keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", ""};
        this.keypadAdapter = new KeypadAdapter();
        this.keypadGrid.setAdapter(this.keypadAdapter);
        this.contactAdapter = new ContactListAdapter();
        this.contactList.setAdapter(this.contactAdapter);
        this.mode = 0;
        DbHelper dbHelper = new DbHelper();
        Cursor c = dbHelper.query("create table if not exists phonesound(ID integer primary key,selindex integer)", "select selindex from phonesound");
        int defaultIndex = 0;
        // Without a saved row the mode stays 0, so digits are spoken.
        if (c.getCount() > 0) {
            defaultIndex = c.getInt(0);
        }
        this.mode = defaultIndex;
        c.close();
        dbHelper.checkOpen();
        // Touches on the header, grid or input restore a shrunk grid through onTouch.
        layout1.setOnTouchListener(this);
        this.keypadGrid.setOnTouchListener(this);
        this.phoneInput.setOnTouchListener(this);
        return view;
    }

    /**
     * Drops the match list and stops any speech still queued before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.contacts.clear();
        this.speaker.stopSpeaking();
        System.gc();
    }

    /**
     * Returns false so the touched view still gets the event; the only side effect is restoring a
     * shrunk grid on touch-down.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && expanded) {
            setPanelHeight(savedHeight);
        }
        return false;
    }

    /**
     * Sets the grid height and flips expanded. The first call records the current height into
     * savedHeight before changing it, so passing savedHeight later returns the grid to its
     * original size.
     */
    public final void setPanelHeight(int height) {
        if (savedHeight == -1) {
            savedHeight = this.keypadGrid.getHeight();
        }
        ViewGroup.LayoutParams params = this.keypadGrid.getLayoutParams();
        params.height = height;
        this.keypadGrid.setLayoutParams(params);
        expanded = !expanded;
    }

    /**
     * Calls the typed number; empty input does nothing. On Android 6 and later without CALL_PHONE,
     * it requests the permission (code 40) with an explanation and returns, and
     * onRequestPermissionsResult calls dial again after a grant. A missing handler for the call
     * intent is swallowed.
     */
    public final void dial() {
        try {
            String phone = this.phoneInput.getText().toString();
            if (phone.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ensurePermissions(new String[]{Manifest.permission.CALL_PHONE}, false, 40, getString(R.string.call_phone_no))) {
                    return;
                }
                ContactHelper.callNumber(phone);
            }
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when every permission is already granted. Otherwise, unless silent, it
     * requests the missing ones, records the start time for the quick-denial check, and 300 ms
     * later shows info in a Tishibox activity above the system dialog. It returns false whenever
     * anything is missing, so the caller must stop and wait for the result callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean ensurePermissions(String[] permissions, boolean silent, int requestCode, String info) {
        ArrayList<String> permissionsToCheck = new ArrayList<>();
        for (String perm : permissions) {
            if (getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsToCheck.add(perm);
            }
        }
        if (permissionsToCheck.size() == 0) {
            return true;
        }
        if (!silent) {
            String[] permissionsArray = new String[permissionsToCheck.size()];
            permissionsToCheck.toArray(permissionsArray);
            this.permissionRequestTime = System.currentTimeMillis();
            requestPermissions(permissionsArray, requestCode);
            if (info != null) {
                Handler handler = new Handler();
                // Show the explanation on top of the system permission dialog
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(PhoneDialFragment.this.getActivity(), Tishibox.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("tishitext", info);
                        PhoneDialFragment.this.startActivity(intent);
                    }
                }, 300);
            }
        }
        return false;
    }

    /**
     * True when no result is DENIED; an empty array also counts as granted.
     */
    private boolean permissionsGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only if the system would still show a rationale for every permission; one false result
     * makes the whole check false.
     */
    private boolean rationaleShown(String[] permissions) {
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                return false;
            }
        }
        return true;
    }
}
