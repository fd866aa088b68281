/*
 * Shows the phone's contacts either as a list or as a grid and lets the user search, call, edit,
 * delete and pin them. loadContacts fills the one shared contacts list that both adapters render.
 * Members of the group titled R.string.attentiontext come first, then every other phone entry,
 * with label rows (itemType 1) and any grid filler counted in headerCount. Search edits are
 * debounced through handler and searchRunnable, and a tap selects a row, shows the call panel and
 * speaks it. Permission prompts return through onRequestPermissionsResult by request code (10
 * read, 30 delete, 40 call), which reruns the load, delete or call once permission is granted.
 */
package app.calculator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.io.SettingsStore;

import com.example.oldmanphone.Blacklist;
import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Tishibox;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人页面（ListView列表 / GridView九宫格两种视图，可切换）
 */
public class ContactFragment extends Fragment implements View.OnClickListener {

    /** 当前选中的联系人索引，-1 表示未选中 */
    public static int selectedPosition = -1;

    /** 待删除的联系人索引，-1 表示按 checked 多选删除 */
    public static int deletePosition = -1;

    /**
     * Restored from setting 25 in onCreateView and written back there by switchView. It decides
     * which adapter gets notified and whether loadContacts adds named labels (list) or two blank
     * labels plus odd-count padding (grid).
     */
    public int viewMode = 1;      // 1=列表  2=九宫格
    /**
     * Counts every row that is not a real contact, including the grid's blank filler, so
     * contacts.size() - headerCount is the number shown in the title. It is static, so it is
     * shared by all instances, and loadContacts resets it to 0 before each rebuild.
     */
    public static int headerCount = 0;       // 列表/网格中 label 头部的项数

    /**
     * These views are looked up in onCreateView. Every method below that touches them depends on
     * onCreateView having already run.
     */
    public EditText searchEdit;
    public ImageButton clearButton;
    public ImageButton showTypeButton;
    public ImageButton selectButton;
    public RelativeLayout searchLayout;
    public RelativeLayout callLayout;
    public RelativeLayout messageLayout;
    public LinearLayout bootLayout;
    public ImageButton callButton;
    public Button addButton;
    public ListView listView;
    public GridView gridView;
    /**
     * Both adapters read the same contacts list, so each change to it must be followed by
     * notifying whichever adapter viewMode selects.
     */
    public ListAdapter listAdapter;
    public GridAdapter gridAdapter;
    public TextView emptyView;
    public TextView titleText;

    /**
     * In the ListView, positions are one higher than indices here because of the header view added
     * in onCreateView. GridView positions map straight to indices.
     */
    public ArrayList<ContactItem> contacts = new ArrayList<>();

    /**
     * While true, list taps toggle checked instead of selecting, ListAdapter shows checkboxes, and
     * the delete toolbar (bootLayout) is visible.
     */
    public boolean selectMode = false;
    /**
     * Stops searchRunnable from being posted more than once during a burst of typing. The first
     * edit schedules a reload one second later, and later edits in that window neither add a post
     * nor push the delay back.
     */
    public boolean searchPending = false;
    /**
     * Holds the start time when a permission request is sent. onRequestPermissionsResult turns it
     * into the elapsed milliseconds, and a reply under 800 ms is handled as one that came back
     * without the user answering a dialog.
     */
    public long requestTime = 0;
    /**
     * Used only by speakText, and stopped in onDestroy.
     */
    public SpeechHelper speaker = new SpeechHelper();

    /**
     * Bound to the looper of the thread that creates the fragment. searchRunnable touches views,
     * so it must run there.
     */
    public final Handler handler = new Handler();
    /**
     * Reloads with checkWatch true, so a missing read permission shows a message box rather than a
     * system prompt. removeCallbacks then drops any further queued copies, such as one from
     * onHiddenChanged that overlaps a typing delay.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before loading so that an edit made during or after this run can
            // schedule a fresh one.
            searchPending = false;
            loadContacts(null, true);
            handler.removeCallbacks(searchRunnable);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.activity_contact, container, false);

        callLayout = rootView.findViewById(R.id.calllayout);
        callButton = rootView.findViewById(R.id.callbtn);
        // Stays hidden until a row with a non-empty number is selected. The item listeners store
        // that number in callButton's tag, where callSelected reads it.
        callLayout.setVisibility(View.GONE);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { callSelected(); }
        });

        // Both BookAdd and Blacklist are started from the host activity, not the fragment, so
        // their request codes 1 and 2 reach the activity's onActivityResult unchanged.
        addButton = rootView.findViewById(R.id.addbtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), BookAdd.class);
                getActivity().startActivityForResult(intent, 1);
            }
        });

        Button blackListButton = rootView.findViewById(R.id.blacklistbtn);
        blackListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), Blacklist.class);
                getActivity().startActivityForResult(intent, 2);
            }
        });

        clearButton = rootView.findViewById(R.id.clearbtn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which schedules the reload that shows
                // the unfiltered list again.
                searchEdit.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        searchLayout = rootView.findViewById(R.id.searchlayout);
        searchEdit = rootView.findViewById(R.id.searchtext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit leaves select mode and hides both panels, because the row indices they
                // refer to are about to be rebuilt.
                selectMode = false;
                setPanelVisible(false, 0);
                setPanelVisible(false, 1);
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // loadContacts reads searchEdit when the runnable fires, not now. Typing "abc"
                // within one second therefore gives a single reload filtered by "abc".
                if (!searchPending) {
                    searchPending = true;
                    handler.postDelayed(searchRunnable, 1000);
                }
            }
        });

        // bootLayout is the select-mode toolbar (cancel, select all, none, delete).
        // setPanelVisible index 1 controls it.
        bootLayout = rootView.findViewById(R.id.bootlayout);
        setPanelVisible(false, 1);
        titleText = rootView.findViewById(R.id.navigationTitle);

        listView = rootView.findViewById(R.id.listView1);
        // 列表顶部加一个 header 占位
        View headerView = inflater.inflate(R.layout.activity_header_list_view, null, false);
        // This header view takes ListView position 0. That is why the list listeners ignore
        // position 0 and subtract 1 to get a contacts index.
        listView.addHeaderView(headerView);

        // Any change of scroll state hides the call panel. onScroll shows the search bar only
        // while the first visible row is position 0, so it disappears as soon as the list scrolls
        // away from the top.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setPanelVisible(false, 0);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view and label rows cannot be selected. For example,
                // tapping position 3 works on contacts.get(2).
                if (position < 1) return;
                if (contacts.get(position - 1).itemType == 1) return;
                // Selecting clears every row's flags first, so only one row is highlighted. The
                // call panel opens only when the number is non-empty, and the name followed by the
                // number is spoken at rate 1.
                if (!selectMode) {
                    selectedPosition = position - 1;
                    clearSelection();
                    callButton.setTag(contacts.get(selectedPosition).phone);
                    contacts.get(selectedPosition).highlighted = true;
                    setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedPosition).phone), 0);
                    setPanelVisible(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speakText(ContactFragment.this, contacts.get(selectedPosition).displayName + contacts.get(selectedPosition).phone, 1f);
                } else {
                    contacts.get(position - 1).checked = !contacts.get(position - 1).checked;
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 1) return false;
                if (contacts.get(position - 1).itemType == 1) return false;
                if (!selectMode) {
                    // A long press on the row that is already selected returns false without
                    // selecting again or speaking again.
                    if (selectedPosition == position - 1) return false;
                    selectedPosition = position - 1;
                    clearSelection();
                    callButton.setTag(contacts.get(selectedPosition).phone);
                    contacts.get(selectedPosition).highlighted = true;
                    setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedPosition).phone), 0);
                    setPanelVisible(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speakText(ContactFragment.this, contacts.get(selectedPosition).displayName + contacts.get(selectedPosition).phone, 1f);
                } else {
                    contacts.get(position - 1).checked = !contacts.get(position - 1).checked;
                    listAdapter.notifyDataSetChanged();
                }
                // Returning true consumes the long press.
                return true;
            }
        });
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        // The grid has no header view, so positions index contacts directly. A transparent
        // selector leaves the Orange background set by GridAdapter as the only visible highlight.
        gridView = rootView.findViewById(R.id.gridView1);
        // 设置 GridView 中 item 被选中时的背景颜色
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setPanelVisible(false, 0);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Label rows and the odd-count filler (phone null) cannot be selected. Grid taps
                // never toggle checked, because the grid hides the select button.
                if (contacts.get(position).itemType == 1) return;
                if (contacts.get(position).phone == null) return;
                selectedPosition = position;
                clearSelection();
                callButton.setTag(contacts.get(selectedPosition).phone);
                contacts.get(selectedPosition).highlighted = true;
                setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedPosition).phone), 0);
                setPanelVisible(false, 1);
                gridAdapter.notifyDataSetChanged();
                speakText(ContactFragment.this, contacts.get(selectedPosition).displayName + contacts.get(selectedPosition).phone, 1f);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (contacts.get(position).itemType == 1) return false;
                if (contacts.get(position).phone == null) return false;
                // As in the list, a long press on the current selection is not consumed and
                // changes nothing.
                if (selectedPosition == position) return false;
                selectedPosition = position;
                clearSelection();
                callButton.setTag(contacts.get(selectedPosition).phone);
                contacts.get(selectedPosition).highlighted = true;
                setPanelVisible(!TextUtils.isEmpty(contacts.get(selectedPosition).phone), 0);
                setPanelVisible(false, 1);
                gridAdapter.notifyDataSetChanged();
                speakText(ContactFragment.this, contacts.get(selectedPosition).displayName + contacts.get(selectedPosition).phone, 1f);
                return true;
            }
        });
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);

        showTypeButton = rootView.findViewById(R.id.showtypebtn);
        showTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 1 and 2. switchView persists the mode and resets the selection,
                // and then a full reload is needed because labels and padding differ per mode.
                viewMode = viewMode == 1 ? 2 : 1;
                switchView(viewMode);
                loadContacts(null, true);
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
            }
        });

        selectButton = rootView.findViewById(R.id.selectbtn);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On entering select mode, a short vibration is posted 10 ms later and all flags
                // are cleared so no earlier check carries over. The call panel is then swapped for
                // the toolbar.
                if (!selectMode) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ContactHelper.vibrateShort(getActivity());
                        }
                    }, 10);
                    clearSelection();
                    selectMode = true;
                    setPanelVisible(false, 0);
                    setPanelVisible(true, 1);
                    if (viewMode != 1) gridAdapter.notifyDataSetChanged();
                    else listAdapter.notifyDataSetChanged();
                } else {
                    // Leaving select mode only hides the toolbar and checkboxes. The checked flags
                    // stay until the next clearSelection.
                    selectMode = false;
                    setPanelVisible(false, 1);
                    if (viewMode != 1) gridAdapter.notifyDataSetChanged();
                    else listAdapter.notifyDataSetChanged();
                }
            }
        });

        // 全选/取消/删除按钮
        RelativeLayout cancelLayout = rootView.findViewById(R.id.cancel_layout);
        // The four toolbar layouts share the fragment's onClick, which switches on the view id.
        RelativeLayout selectAllLayout = rootView.findViewById(R.id.selall_layout);
        RelativeLayout noSelectAllLayout = rootView.findViewById(R.id.noselall_layout);
        RelativeLayout delLayout = rootView.findViewById(R.id.del_layout);
        cancelLayout.setOnClickListener(this);
        selectAllLayout.setOnClickListener(this);
        noSelectAllLayout.setOnClickListener(this);
        delLayout.setOnClickListener(this);

        // Besides the "nothing found" and read-failure messages, this view shows DeleteTask's
        // progress text.
        emptyView = rootView.findViewById(R.id.nocontact);
        emptyView.setVisibility(View.GONE);
        // A running DeleteTask is marked by this layout being visible. doInBackground stops its
        // loop once the layout is no longer visible.
        messageLayout = rootView.findViewById(R.id.messagelayout);
        messageLayout.setVisibility(View.GONE);

        // A null or empty value for setting 25 falls back to list mode. Any other value is parsed
        // as the mode number.
        String viewModeStr = SettingsStore.getSetting(25);
        if (viewModeStr == null || viewModeStr.isEmpty()) viewMode = 1;
        else viewMode = Integer.parseInt(viewModeStr);
        // The first load is posted 10 ms later, so it runs after onCreateView has returned the
        // view.
        switchView(viewMode);

        // 首次进入时加载
        handler.postDelayed(searchRunnable, 10);
        return rootView;
    }

    /**
     * Setting 36 equal to "0" turns speech off, and any other value speaks the text. It is static,
     * so it takes the fragment whose speaker to use.
     */
    public static void speakText(ContactFragment fragment, String text, float rate) {
        String sound = SettingsStore.getSetting(36);
        if (!sound.equals("0")) {
            fragment.speaker.speak(text, rate);
        }
    }

    /**
     * If no row has been selected the tag is null, toString throws, and the catch makes the call
     * button do nothing. From Android M on, a missing CALL_PHONE permission starts a request with
     * code 40 and returns. onRequestPermissionsResult then calls this method again once permission
     * is granted.
     */
    public final void callSelected() {
        try {
            String phone = callButton.getTag().toString();
            if (phone.length() <= 0) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!ensurePermissions(new String[]{Manifest.permission.CALL_PHONE}, false, 40, getString(R.string.call_phone_no))) return;
            }
            ContactHelper.callNumber(phone);
            setPanelVisible(false, 0);
        } catch (Exception e) { }
    }

    /**
     * Collects the permissions not yet granted and returns true when there are none. With
     * checkOnly it returns false without prompting. Otherwise it requests them under
     * requestResultCode, records the start time for the 800 ms test, and 300 ms later opens
     * Tishibox with tipText when that is non-null. It returns false whenever a request was sent,
     * so callers stop and retry from onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean ensurePermissions(String[] permissions, boolean checkOnly, int requestResultCode, final String tipText) {
        List deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (getActivity().checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (deniedPermissions.size() == 0) return true;
        if (checkOnly) return false;
        String[] permissionArray = new String[deniedPermissions.size()];
        deniedPermissions.toArray(permissionArray);
        requestTime = System.currentTimeMillis();
        requestPermissions(permissionArray, requestResultCode);
        if (tipText != null) {
            // A local Handler that hides the field of the same name. It only delays the Tishibox
            // hint.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    Intent intent = new Intent(getActivity(), Tishibox.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("tishitext", tipText);
                    startActivity(intent);
                }
            };
            handler.postDelayed(runnable, 300);
        }
        return false;
    }

    /**
     * Resets expanded, highlighted and checked on every item, labels included. selectedPosition
     * and callButton's tag are left unchanged.
     */
    public final void clearSelection() {
        for (ContactItem c : contacts) {
            c.expanded = "";
            c.highlighted = false;
            c.checked = false;
        }
    }

    /**
     * which 0 is the call panel and which 1 is the select-mode toolbar. Any other value does
     * nothing.
     */
    public final void setPanelVisible(boolean visible, int which) {
        switch (which) {
            case 0: callLayout.setVisibility(visible ? View.VISIBLE : View.GONE); break;
            case 1: bootLayout.setVisibility(visible ? View.VISIBLE : View.GONE); break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_layout:
                selectMode = false;
                setPanelVisible(false, 1);
                if (viewMode == 1) listAdapter.notifyDataSetChanged();
                else gridAdapter.notifyDataSetChanged();
                break;
            case R.id.selall_layout:
                // Select all also marks label rows as checked. DeleteTask counts and deletes only
                // itemType 0 rows, so the labels are not affected.
                for (ContactItem c : contacts) c.checked = true;
                if (viewMode == 1) listAdapter.notifyDataSetChanged();
                else gridAdapter.notifyDataSetChanged();
                break;
            case R.id.noselall_layout:
                for (ContactItem c : contacts) c.checked = false;
                if (viewMode == 1) listAdapter.notifyDataSetChanged();
                else gridAdapter.notifyDataSetChanged();
                break;
            case R.id.del_layout:
                // -1 tells deletePending to delete every checked row instead of one index. Nothing
                // is deleted here: onActivityResult calls deletePending for result codes 3 and 4.
                deletePosition = -1;
                ContactHelper.showMessageBox(getActivity(),
                        "" + getString(R.string.MessageTitle),
                        "" + getString(R.string.confirm) + getString(R.string.delbtn) + "?",
                        "" + getString(R.string.button_yes),
                        getString(R.string.button_no),
                        0, "", 4);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // The switch is on resultCode, not requestCode. Only the default branch, for the
            // settings screen started with request 15, also checks requestCode.
            switch (resultCode) {
                case 1: {
                    // 返回待定位的号码
                    String initNumber = null;
                    // BookAdd may return the saved number under "Number". It is passed to
                    // loadContacts so that row is highlighted, scrolled to, and kept visible even
                    // when it does not match the search text.
                    if (data != null) initNumber = data.getExtras().getString("Number");
                    AppSettings.desktopChanged = true;
                    // hasContactsPermission only checks, so without read permission this returns
                    // quietly and does not reload or prompt.
                    if (!hasContactsPermission()) return;
                    selectMode = false;
                    setPanelVisible(false, 1);
                    loadContacts(initNumber, false);
                    break;
                }
                case 2: {
                    if (!hasContactsPermission()) return;
                    selectMode = false;
                    setPanelVisible(false, 1);
                    loadContacts(null, false);
                    break;
                }
                // Results 3 (one row from the list's delete button) and 4 (toolbar bulk delete)
                // both run deletePending, which reads deletePosition to tell them apart.
                case 3:
                case 4: {
                    deletePending();
                    break;
                }
                case 5: {
                    AppSettings.desktopChanged = true;
                    if (!hasContactsPermission()) return;
                    selectMode = false;
                    setPanelVisible(false, 1);
                    loadContacts(null, false);
                    break;
                }
                default: {
                    if (resultCode == 10) {
                        loadContacts(null, false);
                        break;
                    }
                    // Request 15 is the app-settings screen opened after a quick read-permission
                    // denial. Coming back from it reloads unless the result is 31, and only if
                    // permission is now granted.
                    if (resultCode != 31 && requestCode == 15 && hasContactsPermission()) {
                        loadContacts(null, false);
                    }
                }
            }
        } catch (Exception e) { }
    }

    /**
     * From Android M on, a missing WRITE_CONTACTS permission is requested with code 30, and the
     * grant calls this method again. deletePosition -1 runs DeleteTask on the checked rows. Any
     * other value deletes that one row right here on the UI thread.
     */
    public final void deletePending() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ensurePermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, false, 30, getString(R.string.del_contacts_no))) return;
        }
        if (deletePosition == -1) {
            DeleteTask task = new DeleteTask();
            task.execute();
        } else {
            // Called on the UI thread, deleteContact's runOnUiThread removal runs at once, so the
            // row is gone before removeHeaderRows looks at the list.
            if (deleteContact(deletePosition)) {
                removeHeaderRows();
                (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                // If the last real contact went, the toolbar is hidden because nothing remains to
                // select.
                if (contacts.size() - headerCount == 0) {
                    setPanelVisible(false, 1);
                }
                // The title count is updated only without a search filter, because with one the
                // list holds just the matches. For example, 12 rows with 2 labels gives "10位"
                // followed by book_text.
                if (searchEdit.getText().toString().length() == 0) {
                    titleText.setText(String.valueOf(contacts.size() - headerCount) + "位" + getString(R.string.book_text));
                }
            }
        }
    }

    /**
     * Rebuilds contacts from the contacts provider in two passes, group members first and then
     * everyone else, while keeping track of where the highlighted number ends up. When read
     * permission is missing from Android M on, checkWatch true shows a message box and stops.
     * checkWatch false requests READ_CONTACTS with code 10, and the grant reruns the load.
     */
    public final void loadContacts(String highlightPhone, boolean checkWatch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasContactsPermission()) {
                if (checkWatch) {
                    ContactHelper.showMessageBox(getActivity(),
                            getString(R.string.MessageTitle),
                            getString(R.string.read_contacts_no_tishi),
                            getString(R.string.setpermission), "取消",
                            3, "", 10);
                    return;
                }
                if (!ensurePermissions(new String[]{Manifest.permission.READ_CONTACTS}, false, 10, getString(R.string.read_contacts_no_tishi)))
                    return;
            }
        }
        String searchKey = searchEdit.getText().toString();
        // 拼进查询条件前转义单引号
        String safeKey = searchKey.replace("'", "''");
        String safePhone = highlightPhone == null ? null : highlightPhone.replace("'", "''");
        int highlightIndex = -1;
        Cursor cursor;

        // Labels and filler are counted again from zero as they are added below.
        headerCount = 0;

        try {
            emptyView.setVisibility(View.GONE);
            // The list is emptied before the queries, so if a query throws, only the rows added
            // before the failure remain.
            contacts.clear();

            // Read from both Phone queries. Each column is then found by name through
            // getColumnIndex, so its position in this array does not matter.
            String[] columns = new String[]{"photo_id", "contact_id", "display_name", "data1", "_id", "raw_contact_id"};
            String[] groupProjection = new String[]{ContactsContract.Groups._ID};
            String[] whereArgs = new String[]{getString(R.string.attentiontext)};
            // Looks up the id of the contacts group whose title equals the R.string.attentiontext
            // string.
            Cursor groupCursor = getActivity().getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    groupProjection,
                    ContactsContract.Groups.TITLE + "=?",
                    whereArgs,
                    null);

            String inClause = "";
            if (groupCursor != null) {
                // The projection asks for exactly one column, so any other count is handled as a
                // read failure: the read_Permissions_no message is shown, the search bar is
                // hidden, and the load stops.
                if (1 != groupCursor.getColumnCount()) {
                    emptyView.setText(getString(R.string.read_Permissions_no));
                    emptyView.setVisibility(View.VISIBLE);
                    groupCursor.close();
                    searchLayout.setVisibility(View.GONE);
                    return;
                }

                // Only the first group with that title is used. If none exists, inClause stays
                // empty and the second pass lists every phone entry.
                if (groupCursor.moveToFirst()) {
                    Long contactsGroupId = groupCursor.getLong(groupCursor.getColumnIndex(ContactsContract.Groups._ID));
                    groupCursor.close();

                    // Selects the group-membership data rows for that group id. Their raw contact
                    // ids are joined into a comma list such as "12,15,40".
                    String selection = ContactsContract.Data.MIMETYPE +
                            "='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'" +
                            " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " =" + contactsGroupId;
                    cursor = getActivity().getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                            selection,
                            null,
                            ContactsContract.Data.SORT_KEY_PRIMARY);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            if (!inClause.isEmpty()) inClause += ",";
                            inClause += cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        }
                        cursor.close();

                        // Phone rows of those raw contacts, sorted by the primary sort key. Search
                        // keeps a row if the name contains the key, or if the number contains it
                        // after removing spaces or after removing hyphens. For example, key "1380"
                        // matches "138 0000 1111" once the spaces are removed.
                        if (!inClause.isEmpty()) {
                            selection = ContactsContract.Data.RAW_CONTACT_ID + " in (" + inClause + ")" +
                                    " " + " AND " + ContactsContract.Data.MIMETYPE +
                                    "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                            if (searchKey.length() > 0) {
                                selection += " and (" + ContactsContract.Contacts.DISPLAY_NAME + " like '%" + safeKey + "%'";
                                selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE '%" + safeKey + "%'";
                                selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE '%" + safeKey + "%'";
                                if (!TextUtils.isEmpty(highlightPhone))
                                    selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')='" + safePhone + "'";
                                selection += ")";
                            }
                            cursor = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    columns,
                                    selection,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
                            if (cursor != null) {
                                while (cursor.moveToNext()) {
                                    String rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                                    // The number has its country code stripped before storing. An
                                    // empty result is stored as "", so later equals calls and the
                                    // call panel's empty check work on a non-null string.
                                    String phone = ContactHelper.stripCountryCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                    if (TextUtils.isEmpty(phone)) phone = "";
                                    ContactItem item = new ContactItem();
                                    String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                                    item.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                                    item.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                    item.contactRowId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                    item.phone = phone;
                                    item.rawContactId = rawId;
                                    item.photoId = photoId;
                                    item.expanded = "";
                                    item.highlighted = false;
                                    item.checked = false;
                                    item.itemType = 0;
                                    // The highlight match compares the stripped number exactly
                                    // with highlightPhone. If several rows match in either pass,
                                    // the last one sets highlightIndex, and every matching row is
                                    // highlighted.
                                    if (!TextUtils.isEmpty(highlightPhone) && phone.equals(highlightPhone)) {
                                        highlightIndex = contacts.size();
                                        item.highlighted = true;
                                    }
                                    contacts.add(item);
                                }
                                cursor.close();
                            }
                        }
                    }
                }

                groupCursor.close();

                // Inserting at index 0 pushes every row down by one, so highlightIndex is moved
                // with it.
                if (contacts.size() > 0 && viewMode == 1) { // 添加标题头
                    ContactItem header = new ContactItem();
                    header.itemType = 1; // label
                    header.displayName = getString(R.string.attentiontext);
                    contacts.add(0, header);
                    headerCount++;
                    if (highlightIndex != -1) highlightIndex++;
                }
            }
            // Number of rows in the group section, label included. It marks where the second label
            // goes and shows whether a group section exists at all.
            int groupSectionSize = contacts.size();

            String selection = "";
            // Excluding the group's raw contact ids keeps a member from appearing in both
            // sections.
            if (!inClause.isEmpty()) {
                selection = ContactsContract.Data.RAW_CONTACT_ID + " not in(" + inClause + ") and ";
            }
            selection += ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
            if (searchKey.length() > 0) {
                selection += " and (" + ContactsContract.Contacts.DISPLAY_NAME + " like '%" + safeKey + "%'";
                selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",' ','') LIKE '%" + safeKey + "%'";
                selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') LIKE '%" + safeKey + "%'";
                if (!TextUtils.isEmpty(highlightPhone))
                    selection += " or REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','')='" + safePhone + "'";
                selection += ")";
            }

            cursor = getActivity().getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    columns,
                    selection,
                    null,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            if (cursor != null) {
                // Same row mapping as the group pass. These rows are appended after the group
                // section, in sort-key order.
                while (cursor.moveToNext()) {
                    String rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                    String phone = ContactHelper.stripCountryCode(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    if (TextUtils.isEmpty(phone)) phone = "";
                    ContactItem item = new ContactItem();
                    String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    item.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    item.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    item.contactRowId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    item.rawContactId = rawId;
                    item.phone = phone;
                    item.photoId = photoId;
                    item.expanded = "";
                    item.highlighted = false;
                    item.checked = false;
                    item.itemType = 0;
                    if (!TextUtils.isEmpty(highlightPhone) && phone.equals(highlightPhone)) {
                        highlightIndex = contacts.size();
                        item.highlighted = true;
                    }
                    contacts.add(item);
                }
                cursor.close();

                if (viewMode == 1) {
                    // The "all contacts" label goes at index groupSectionSize, right after the group
                    // section and its label. It is added only when both sections have rows. For
                    // example, [label, m1, m2] plus c1 and c2 becomes [label, m1, m2, all, c1, c2]
                    // with headerCount 2.
                    if (contacts.size() > groupSectionSize && groupSectionSize > 0) { // 添加标题头
                        ContactItem header = new ContactItem();
                        header.itemType = 1; // label
                        header.displayName = getString(R.string.allcontact);
                        contacts.add(groupSectionSize, header);
                        headerCount++;
                        if (highlightIndex != -1) highlightIndex++;
                    }

                    // When a row is highlighted, the list jumps to it and the adapter is
                    // invalidated so every view is rebuilt. Otherwise a normal change notice is
                    // enough.
                    if (highlightIndex != -1) {
                        listView.setSelection(highlightIndex);
                        listAdapter.notifyDataSetInvalidated();
                    } else listAdapter.notifyDataSetChanged();
                } else {
                    // Grid mode has no named labels. The same blank label object is inserted twice
                    // at the front, both are counted in headerCount, and highlightIndex moves by
                    // 2.
                    ContactItem header = new ContactItem();
                    header.itemType = 1; // label
                    header.displayName = "";
                    contacts.add(0, header);
                    contacts.add(0, header);
                    headerCount = headerCount + 2;
                    if (highlightIndex != -1) highlightIndex += 2;

                    // 九宫格项数为奇数时补一个空项
                    if (contacts.size() % 2 > 0) {
                        // The filler counts in headerCount, so the title leaves it out. Its phone
                        // is null, so taps ignore it and GridAdapter hides its photo. For example,
                        // 2 blanks plus 5 contacts make 7 rows, padding gives 8 with headerCount
                        // 3, and the title shows 5.
                        ContactItem empty = new ContactItem();
                        empty.itemType = 0;
                        empty.displayName = " ";
                        empty.phone = null;
                        empty.photoId = "0";
                        contacts.add(empty);
                        headerCount++;
                    }
                    // In grid mode the grid jumps to the highlighted index the same way the list
                    // does.
                    if (highlightIndex != -1) {
                        gridView.setSelection(highlightIndex);
                        gridAdapter.notifyDataSetInvalidated();
                    } else gridAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) { }

        // With no search text the title shows the contact count, and the search bar is hidden when
        // there are no contacts. With a search that matched nothing, the empty view shows nofind
        // instead.
        if (searchKey.length() == 0) {
            titleText.setText(String.valueOf(contacts.size() - headerCount) + "位" + getString(R.string.book_text));
            searchLayout.setVisibility(contacts.size() - headerCount > 0 ? View.VISIBLE : View.GONE);
        } else {
            if (contacts.size() - headerCount == 0) {
                emptyView.setText(getString(R.string.nofind));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes labels left with no contacts under them after deletions. If index 1 is a label, the
     * first section is empty and both leading labels go. For example, [attention, all, c1] becomes
     * [c1] with headerCount 0. A trailing label goes too, so [attention, m1, all] becomes
     * [attention, m1] with headerCount 1.
     */
    public final void removeHeaderRows() {
        if (contacts.size() >= 2 && contacts.get(1).itemType == 1) {
            contacts.remove(1);
            contacts.remove(0);
            headerCount = 0;
        }
        if (contacts.size() >= 1) {
            if (contacts.get(contacts.size() - 1).itemType == 1) {
                contacts.remove(contacts.size() - 1);
                headerCount = headerCount - 1;
            }
        }
        // Clamped because the reset to 0 followed by the trailing-label decrement can go below
        // zero.
        if (headerCount < 0) headerCount = 0;
    }

    /**
     * Only checks, never prompts. Below Android M it always returns true.
     */
    public final boolean hasContactsPermission() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = ensurePermissions(new String[]{Manifest.permission.READ_CONTACTS}, true, 0, null);
        }
        return flag;
    }

    /**
     * Grid mode hides the select and add buttons, so select mode and bulk delete are list-only.
     * This method does not reload. Callers that change the mode call loadContacts themselves.
     */
    public final void switchView(int value) {
        if (value == 1) {
            gridView.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            showTypeButton.setImageResource(R.drawable.list);
            searchLayout.setBackgroundResource(R.color.F1F1F1);
        } else {
            gridView.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            showTypeButton.setImageResource(R.drawable.list1);
            searchLayout.setBackgroundResource(R.color.black);
        }
        // Both panels are hidden and the selection cleared, because the indices they referred to
        // belong to the old layout.
        bootLayout.setVisibility(View.GONE);
        callLayout.setVisibility(View.GONE);
        SettingsStore.setSetting("" + value, 25);

        selectMode = false;
        clearSelection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestTime now holds the milliseconds between the request and this reply.
        requestTime = System.currentTimeMillis() - requestTime;
        switch (requestCode) {
            // Read permission granted reloads. On denial, if no permission wants a rationale and
            // the reply came within 800 ms, the app-settings screen is opened under request 15,
            // which onActivityResult handles. For example, a 300 ms reply opens settings, while a
            // 2000 ms reply does nothing.
            case 10:
                if (allGranted(grantResults)) {
                    loadContacts(null, false);
                } else {
                    if (allShouldShowRationale(permissions)) break;
                    // 请求很快返回（已被永久拒绝）：转到系统设置
                    if (requestTime < 800) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivityForResult(intent, 15);
                    }
                }
                break;
            // Delete and call follow the same rule as the read case. The settings screen is opened
            // with plain startActivity, so no result comes back for it.
            case 30:
                if (allGranted(grantResults)) {
                    deletePending();
                } else {
                    if (allShouldShowRationale(permissions)) break;
                    if (requestTime > 800) break;
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                }
                break;
            case 40:
                if (allGranted(grantResults)) {
                    callSelected();
                } else {
                    if (allShouldShowRationale(permissions)) break;
                    if (requestTime > 800) break;
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    getActivity().startActivity(intent);
                }
                break;
        }
    }

    /**
     * An empty grant array counts as all granted.
     */
    public final boolean allGranted(int[] grants) {
        for (int g : grants) if (g == PackageManager.PERMISSION_DENIED) return false;
        return true;
    }
    /**
     * True only if every permission should show a rationale, which the denial branches treat as a
     * normal refusal and leave alone. An empty array also gives true.
     */
    public final boolean allShouldShowRationale(String[] perms) {
        for (String p : perms) if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p)) return false;
        return true;
    }

    // ====================================================================================
    // 异步删除任务
    // ====================================================================================

    @SuppressLint("StaticFieldLeak")
    public class DeleteTask extends AsyncTask<Void, Integer, LinearLayout> {
        /**
         * countMax is the number of checked contact rows, counted once in onPreExecute on the UI
         * thread.
         */
        public int countMax = 0;
        /**
         * Published and then incremented after each delete, so with countMax 3 the text goes "1/3"
         * before any delete, then "1/3", "2/3", "3/3".
         */
        public int countCurrent = 1;

        @Override
        protected void onPreExecute() {
            // taskRunning stays true until onPostExecute clears it.
            AppSettings.taskRunning = true;
            messageLayout.setVisibility(View.VISIBLE);

            for (int i = contacts.size() - 1; i >= 0; i--) {
                if (contacts.get(i).checked && contacts.get(i).itemType == 0) {
                    countMax++;
                }
            }

            String text = getActivity().getString(R.string.deleteing);
            text += " " + countCurrent + "/" + countMax;
            emptyView.setText(text);
            emptyView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected LinearLayout doInBackground(Void... voids) {
            // Walks from the end so that a removal posted for a higher index does not shift rows
            // still to be visited. The size check stops the loop if posted removals have shortened
            // the list below i.
            for (int i = contacts.size() - 1; i >= 0; i--) {
                // Hiding messageLayout from elsewhere ends the loop before the next row.
                if (messageLayout.getVisibility() != View.VISIBLE) break;
                if (i >= contacts.size()) break;
                boolean removed = (contacts.get(i).checked && contacts.get(i).itemType == 0);
                if (!removed) continue;
                // The first failed delete ends the whole task. Rows already deleted stay deleted,
                // and onPostExecute still runs.
                if (deleteContact(i)) {
                    publishProgress(countCurrent++);
                } else {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread with the count just published.
            String msg = getActivity().getString(R.string.deleteing);
            msg += " " + values[0] + "/" + countMax;
            emptyView.setText(msg);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(LinearLayout linearLayout) {
            // Runs on the UI thread after the loop. Removal runnables posted from doInBackground
            // were queued before this result, so the list already reflects the deletions here.
            removeHeaderRows();
            (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);

            if (contacts.size() - headerCount == 0) {
                setPanelVisible(false, 1);
            }

            if (searchEdit.getText().toString().length() == 0) {
                titleText.setText(String.valueOf(contacts.size() - headerCount) + "位" + getString(R.string.book_text));
            }

            super.onPostExecute(linearLayout);
            // Hidden only after the refresh, so a visible messageLayout keeps marking the delete
            // as running until the end.
            messageLayout.setVisibility(View.GONE);
            AppSettings.taskRunning = false;
        }
    }

    /**
     * Deletes the phone data row identified by contactRowId. If no phone rows are left for its raw
     * contact, the raw contact is deleted too. The number is then removed from the app's own
     * tables (locationmenber, sos, locationlist, safety) and the desktop entry in programlist, and
     * the item is dropped from contacts. It returns false, after a message box, when the provider
     * deleted nothing, and it returns false on any exception.
     */
    public final boolean deleteContact(int index) {
        try {
            int count = getActivity().getContentResolver().delete(
                    ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data._ID + "=" + contacts.get(index).contactRowId,
                    null);
            // count 0 means the provider removed no row, so the app tables are left untouched and
            // the failure message is shown.
            if (count > 0) {
                String selection = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = " +
                        contacts.get(index).rawContactId;
                Cursor cursor = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone._ID},
                        selection,
                        null,
                        null);
                // A raw contact with another phone row left is kept, so deleting one number of a
                // contact that has two does not delete the contact.
                if (cursor.getCount() == 0) {
                    getActivity().getContentResolver().delete(
                            ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts._ID + "='" + contacts.get(index).rawContactId + "'",
                            null);
                }
                cursor.close();

                DbHelper dbHelper = new DbHelper();
                // normalizeNumbers gives the forms of the number to match. Each becomes one bound
                // placeholder, so two forms give "REPLACE(phoneNumber,' ','') =? or
                // REPLACE(phoneNumber,' ','') =?".
                String[] params = ContactHelper.normalizeNumbers(contacts.get(index).phone);

                String sql = "";
                for (int i = 0; i < params.length; i++) {
                    if (!sql.isEmpty()) sql += " or ";
                    sql = sql + " REPLACE(phoneNumber,' ','') =?";
                }
                sql = "delete from locationmenber where " + sql;
                dbHelper.ensureOpen();
                // Each table is created if missing so the delete does not fail on a database where
                // it was never made.
                DbHelper.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                DbHelper.db.execSQL(sql, params);

                sql = "";
                for (int i = 0; i < params.length; i++) {
                    if (!sql.isEmpty()) sql += " or ";
                    sql = sql + " REPLACE(phoneNumber,' ','') =?";
                }
                sql = "delete from sos where " + sql;
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                DbHelper.db.execSQL(sql, params);

                sql = "";
                for (int i = 0; i < params.length; i++) {
                    if (!sql.isEmpty()) sql += " or ";
                    sql = sql + " REPLACE(phoneNumber,' ','') =?";
                }
                sql = "delete from locationlist where " + sql;
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
                DbHelper.db.execSQL(sql, params);

                // Targets the programlist row that the desktop button inserts for this contact
                // row: packageName "istelnumber" with versionCode equal to contactRowId.
                String selection2 = "delete from programlist where packageName='" + "istelnumber" + "'" +
                        " and versionCode=" + contacts.get(index).contactRowId;
                String columnsSql = "create table if not exists programlist("
                        + "ID integer primary key,"
                        + "appName text,"
                        + "packageName text,"
                        + "versionName text,"
                        + "versionCode integer,"
                        + "appIconfile text,"
                        + "sort integer,"
                        + "fixed integer,"
                        + "canhide integer,"
                        + "checked integer,"
                        + "numsNew integer)";
                // Passes the create-table statement and the delete to dbHelper.query.
                dbHelper.query(columnsSql, selection2);

                sql = "";
                for (int i = 0; i < params.length; i++) {
                    if (!sql.isEmpty()) sql += " or ";
                    sql = sql + " REPLACE(phoneNumber,' ','') =?";
                }
                sql = "delete from safety where " + sql;
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists safety(ID integer primary key,phoneNumber text)");
                DbHelper.db.execSQL(sql, params);

                // The item is removed only after every contacts.get(index) above has run. Removing
                // it earlier would shift the list and make the remaining lookups read the next
                // row. The adapter reads contacts on the UI thread, so the row leaves the list
                // there: at once when called on it, else posted from DeleteTask with a notice to
                // the adapter.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        contacts.remove(index);
                        (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                    }
                });
                dbHelper.checkOpen();
                // Marks the desktop as changed, since the deleted contact may have had a desktop
                // entry.
                AppSettings.desktopChanged = true;
                return true;
            }
            // Reached only when the provider deleted nothing.
            ContactHelper.showMessageBox(ContactHelper.activity,
                    getString(R.string.MessageTitle),
                    getString(R.string.del_contacts_no),
                    "", "", 1, "", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ====================================================================================
    // 九宫格 Adapter
    // ====================================================================================
    public class GridAdapter extends BaseAdapter {
        /**
         * Taken from the activity when the adapter is built, so the adapter must be built while
         * the fragment is attached, as it is in onCreateView.
         */
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. The listeners read rows from contacts directly and
            // never use this value.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeaderHolder headerHolder = null;
            GridItemHolder gridItemHolder = null;
            // The reuse branch is entered only for an itemType other than 0 or 1, so label and
            // contact rows go through the inflate branch below.
            if (convertView != null && contacts.get(position).itemType != 0
                    && contacts.get(position).itemType != 1) {
                switch (contacts.get(position).itemType) {
                    case 1:
                        headerHolder = (HeaderHolder) convertView.getTag();
                        break;
                    case 0:
                        gridItemHolder = (GridItemHolder) convertView.getTag();
                        break;
                }
            } else {
                switch (contacts.get(position).itemType) {
                    case 1:
                        headerHolder = new HeaderHolder();
                        convertView = inflater.inflate(R.layout.activity_header_list_view, parent, false);
                        headerHolder.label = convertView.findViewById(R.id.textView1);
                        // Grid labels get a black background to match the grid's black search bar.
                        // Their text is never set here, and the grid labels are blank anyway.
                        headerHolder.label.setBackgroundResource(R.color.black);
                        convertView.setTag(headerHolder);
                        break;
                    case 0:
                        gridItemHolder = new GridItemHolder();
                        convertView = inflater.inflate(R.layout.activity_contact_grid, null);
                        gridItemHolder.layout = convertView.findViewById(R.id.mainlayout);
                        gridItemHolder.photo = convertView.findViewById(R.id.imageView1);
                        gridItemHolder.name = convertView.findViewById(R.id.textView1);
                        gridItemHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));
                        convertView.setTag(gridItemHolder);
                        break;
                }
            }
            // Highlighted rows get an Orange background and the others back4. INVISIBLE, not GONE,
            // keeps the filler cell the same size as the others.
            switch (contacts.get(position).itemType) {
                case 0:
                    gridItemHolder.name.setText(contacts.get(position).displayName); // 显示联系人名称
                    if (contacts.get(position).highlighted) gridItemHolder.layout.setBackgroundResource(R.color.Orange);
                    else gridItemHolder.layout.setBackgroundResource(R.drawable.back4);
                    gridItemHolder.photo.setVisibility(contacts.get(position).phone == null ? View.INVISIBLE : View.VISIBLE);
                    Drawable d = ContactHelper.loadContactPhoto(
                            contacts.get(position).contactId,
                            contacts.get(position).phone,
                            contacts.get(position).photoId);
                    if (d != null) gridItemHolder.photo.setImageDrawable(d);
                    break;
            }

            return convertView;
        }
    }

    /**
     * Holds the views of one grid cell.
     */
    public static class GridItemHolder {
        public RelativeLayout layout;
        public ImageView photo;
        public TextView name;
    }

    // ====================================================================================
    // 列表 Adapter（带展开功能）
    // ====================================================================================
    public class ListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Same attachment requirement as GridAdapter's inflater.
         */
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Used only by the desktop button in onClick.
         */
        public DbHelper db = new DbHelper(); // 给列表点击按钮用
        /**
         * The itemType read from the recycled view's tag_second in getView.
         */
        public int tagType = 0;
        public String sql;

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types let the ListView recycle contact rows and label rows separately.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (contacts.get(position).itemType == 0) return 0; else return 1;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            HeaderHolder headerHolder = null;
            ListItemHolder itemHolder = null;
            if (convertView != null) {
                // tag_second stores the itemType a view was built for. A view built for a
                // different type is not reused, so its holder stays null and a new view is
                // inflated below.
                tagType = Integer.valueOf(String.valueOf(convertView.getTag(R.id.tag_second)));
                switch (type) {
                    case 0:
                        if (tagType == contacts.get(position).itemType)
                            itemHolder = (ListItemHolder) convertView.getTag(R.id.tag_first);
                        else itemHolder = null;
                        break;
                    case 1:
                        if (tagType == contacts.get(position).itemType)
                            headerHolder = (HeaderHolder) convertView.getTag(R.id.tag_first);
                        else headerHolder = null;
                        break;
                }
            }

            if (convertView == null ||
                    (contacts.get(position).itemType == 0 && itemHolder == null) ||
                    (contacts.get(position).itemType == 1 && headerHolder == null)) {
                switch (type) {
                    case 0:
                        itemHolder = new ListItemHolder();
                        convertView = inflater.inflate(R.layout.activity_contactitem, null);
                        itemHolder.photo = convertView.findViewById(R.id.photo);
                        itemHolder.topLayout = convertView.findViewById(R.id.toplayout);
                        itemHolder.name = convertView.findViewById(R.id.name);
                        itemHolder.phone = convertView.findViewById(R.id.phone);
                        itemHolder.blacklistFlag = convertView.findViewById(R.id.blacklistflag);
                        itemHolder.doLayout = convertView.findViewById(R.id.dolayout);
                        itemHolder.doButton = convertView.findViewById(R.id.dobtn);
                        itemHolder.editButton = convertView.findViewById(R.id.editbtn);
                        itemHolder.deleteButton = convertView.findViewById(R.id.delbtn);
                        itemHolder.desktopButton = convertView.findViewById(R.id.addtodesktopbtn);
                        itemHolder.checkBox = convertView.findViewById(R.id.checkBox1);

                        // Every row button shares this adapter's onClick, which finds the row from
                        // the position tag set at each bind.
                        itemHolder.doButton.setOnClickListener(this);
                        itemHolder.editButton.setOnClickListener(this);
                        itemHolder.deleteButton.setOnClickListener(this);
                        itemHolder.desktopButton.setOnClickListener(this);
                        itemHolder.checkBox.setOnClickListener(this);

                        itemHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));
                        itemHolder.phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));

                        // tag_first holds the holder and tag_second the itemType. The reuse check
                        // above reads both.
                        convertView.setTag(R.id.tag_first, itemHolder);
                        convertView.setTag(R.id.tag_second, contacts.get(position).itemType);
                        break;
                    case 1:
                        headerHolder = new HeaderHolder();
                        // Label rows use a separate layout and show the displayName set in
                        // loadContacts.
                        convertView = inflater.inflate(R.layout.activity_null, parent, false);
                        headerHolder.label = convertView.findViewById(R.id.textView1);
                        convertView.setTag(R.id.tag_first, headerHolder);
                        convertView.setTag(R.id.tag_second, contacts.get(position).itemType);
                        break;
                }
            }

            switch (type) {
                case 0:
                    itemHolder.name.setText(contacts.get(position).displayName);
                    itemHolder.phone.setText(contacts.get(position).phone);
                    // These tags are set on every bind, because a recycled view may last have been
                    // bound to a different row.
                    itemHolder.editButton.setTag(position);
                    itemHolder.deleteButton.setTag(position);
                    itemHolder.desktopButton.setTag(position);
                    itemHolder.checkBox.setTag(position);
                    itemHolder.doButton.setTag(position);

                    Drawable ic = ContactHelper.loadContactPhoto(
                            contacts.get(position).contactId,
                            contacts.get(position).phone,
                            contacts.get(position).photoId);
                    if (ic != null) {
                        itemHolder.photo.setImageDrawable(ic);
                        itemHolder.photo.setVisibility(View.VISIBLE);
                    } else {
                        itemHolder.photo.setVisibility(View.GONE);
                    }

                    // An expanded value of "" means collapsed. Any other value, "1" as set in
                    // onClick, shows the action strip and the up arrow.
                    if (contacts.get(position).expanded.equals("")) {
                        itemHolder.doLayout.setVisibility(View.GONE);
                        itemHolder.doButton.setImageResource(R.drawable.down);
                    } else {
                        itemHolder.doLayout.setVisibility(View.VISIBLE);
                        itemHolder.doButton.setImageResource(R.drawable.up);
                    }
                    if (contacts.get(position).highlighted) itemHolder.topLayout.setBackgroundResource(R.color.Orange);
                    else itemHolder.topLayout.setBackgroundResource(R.color.white);
                    // The blacklist mark depends on ContactHelper.isBlacklisted for the number,
                    // and the desktop button text depends on whether a programlist entry exists
                    // for contactRowId.
                    itemHolder.blacklistFlag.setVisibility(ContactHelper.isBlacklisted(contacts.get(position).phone) ? View.VISIBLE : View.GONE);
                    if (ContactHelper.isProgramListed(contacts.get(position).contactRowId)) {
                        itemHolder.desktopButton.setText(getString(R.string.delfromdesktop));
                        itemHolder.desktopButton.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        itemHolder.desktopButton.setText(getString(R.string.addtodesktop));
                        itemHolder.desktopButton.setTextColor(getResources().getColor(R.color.black));
                    }
                    // INVISIBLE keeps the checkbox's space, so rows do not shift when select mode
                    // is toggled.
                    itemHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
                    itemHolder.checkBox.setChecked(contacts.get(position).checked);
                    break;
                case 1:
                    headerHolder.label.setText(contacts.get(position).displayName);
                    break;
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // Every clickable view bound in getView carries its row position as a tag.
            int position = Integer.parseInt(view.getTag().toString());
            // The static selectedPosition is set for every button, not only for a tap on the row.
            ContactFragment.selectedPosition = position;
            String[] params;
            switch (view.getId()) {
                case R.id.dobtn:
                    // Expanding a row collapses all others through clearSelection, which also
                    // drops highlight and checks. Collapsing changes only this row.
                    if (contacts.get(position).expanded.equals("")) {
                        clearSelection();
                        contacts.get(position).expanded = "1";
                    } else contacts.get(position).expanded = "";
                    setPanelVisible(false, 0);
                    (viewMode == 1 ? listAdapter : gridAdapter).notifyDataSetChanged();
                    break;
                // Edit opens BookAdd with the contact id and the data row id. It is started from
                // the activity with code 5, and result 5 reloads the list.
                case R.id.editbtn: {
                    Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("contactid", contacts.get(position).contactId);
                    intent.putExtra("_id", contacts.get(position).contactRowId);
                    intent.setClass(getActivity(), BookAdd.class);
                    getActivity().startActivityForResult(intent, 5);
                    break;
                }
                case R.id.delbtn:
                    // Stores the row for deletePending. After the confirmation, onActivityResult
                    // result 3 runs the delete.
                    ContactFragment.deletePosition = position;
                    ContactHelper.showMessageBox(getActivity(),
                            "" + getString(R.string.MessageTitle),
                            "" + getString(R.string.confirm) + getString(R.string.delbtn) + "?",
                            "" + getString(R.string.button_yes),
                            getString(R.string.button_no),
                            0, "", 3);
                    break;
                case R.id.checkBox1:
                    // The checkbox already shows its new state, so only the flag is stored and no
                    // refresh is needed.
                    contacts.get(position).checked = ((CheckBox) view).isChecked();
                    break;
                case R.id.addtodesktopbtn:
                    // Toggles this row's desktop entry in programlist, keyed by packageName
                    // "istelnumber" and versionCode equal to contactRowId. The button's text and
                    // colour are changed directly instead of through a refresh.
                    if (ContactHelper.isProgramListed(contacts.get(position).contactRowId)) {
                        sql = "delete from  programlist where packageName=?"
                                + " and versionCode=? ";

                        params = new String[2];
                        params[0] = "istelnumber";
                        params[1] = contacts.get(position).contactRowId;
                        db.ensureOpen();
                        DbHelper.db.execSQL("create table if not exists programlist("
                                + "ID integer primary key,"
                                + "appName text,"
                                + "packageName text,"
                                + "versionName text,"
                                + "versionCode integer,"
                                + "appIconfile text,"
                                + "sort integer,"
                                + "fixed integer,"
                                + "canhide integer,"
                                + "checked integer,"
                                + "numsNew integer)");
                        DbHelper.db.execSQL(sql, params);
                        ((Button) view).setText(getString(R.string.addtodesktop));
                        ((Button) view).setTextColor(getResources().getColor(R.color.black));
                    } else {
                        // An insert stores fixed, checked and sort as 0 and canhide as 1, with the
                        // bound values given as strings.
                        sql = "insert into programlist"
                                + " (packageName,versionCode,appName,fixed,checked,canhide,sort)"
                                + " values (?,?,?,?,?,?,?)";

                        params = new String[7];
                        params[0] = "istelnumber";
                        params[1] = contacts.get(position).contactRowId;
                        params[2] = "姓名";
                        params[3] = "0";
                        params[4] = "0";
                        params[5] = "1";
                        params[6] = "0";
                        db.ensureOpen();
                        DbHelper.db.execSQL("create table if not exists programlist("
                                + "ID integer primary key,"
                                + "appName text,"
                                + "packageName text,"
                                + "versionName text,"
                                + "versionCode integer,"
                                + "appIconfile text,"
                                + "sort integer,"
                                + "fixed integer,"
                                + "canhide integer,"
                                + "checked integer,"
                                + "numsNew integer)");
                        DbHelper.db.execSQL(sql, params);
                        ((Button) view).setText(getString(R.string.delfromdesktop));
                        ((Button) view).setTextColor(getResources().getColor(R.color.red));
                    }
                    // Set after either branch so the desktop shows the change.
                    AppSettings.desktopChanged = true;
                    break;
            }
        }
    }

    /**
     * Holds the label view for label rows in both adapters.
     */
    public static class HeaderHolder {
        public TextView label;
    }
    public static class ListItemHolder {
        public ImageView photo;
        public RelativeLayout topLayout;
        public ImageView blacklistFlag;
        public TextView name;
        public TextView phone;
        public LinearLayout doLayout;
        public ImageView doButton;
        public Button editButton;
        public Button deleteButton;
        public Button desktopButton;
        public CheckBox checkBox;
    }

    /**
     * One row of the shared list. It can be a contact's phone entry, a label, or the grid's
     * filler.
     */
    public class ContactItem {
        public long contactId;
        public String displayName;
        /**
         * contactRowId is the phone data row's _id, used for deletion and as the programlist key.
         * rawContactId decides whether the raw contact itself is deleted.
         */
        public String contactRowId, rawContactId;
        public String phone;
        public String photoId;
        /**
         * "" means collapsed, and ListAdapter's onClick sets "1" to expand.
         */
        public String expanded = "";
        public boolean highlighted = false;
        public boolean checked = false;
        /**
         * The grid filler also uses itemType 0, told apart from real contacts by its null phone.
         */
        public int itemType = 0; // 0=联系人, 1=标题
    }

    /**
     * Cancels any pending reload, empties the list and stops speech, so nothing runs against the
     * destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(searchRunnable);
        contacts.clear();
        speaker.stopSpeaking();
        System.gc();
    }

    /**
     * Fragment 切换可见性时触发
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // When shown again, the fragment leaves select mode, hides both panels and reloads 10 ms
        // later, so edits made elsewhere appear.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 重新显示时刷新
            selectMode = false;
            setPanelVisible(false, 0);
            setPanelVisible(false, 1);
            handler.postDelayed(searchRunnable, 10);
        }
    }
}
