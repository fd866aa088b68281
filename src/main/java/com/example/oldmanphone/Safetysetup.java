/*
 * Screen for setting up a safety feature: an on/off switch, an interval in days, an hour of day,
 * and up to three phone contacts whose numbers are kept in a "safety" SQLite table. The switch,
 * the interval and the hour are read and written through SettingsStore under keys 48, 49 and 50.
 * loadContact fills the shared contacts list, and the adapter draws each row from that list. A
 * checkbox click writes the table first and then updates the in-memory flag. Permission requests
 * use request codes 10 and 30, and their replies are handled in onRequestPermissionsResult, while
 * onActivityResult acts on result codes 11, 40, 50 and 20000.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.ContactLoader;
import app.calculator.ContactLoader.ContactItem;
import app.calculator.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class Safetysetup extends Activity implements View.OnClickListener {
	public Button clearBtn;
	public ListView contactList;
	public ImageButton onOff, searchBtn;
	public EditText searchTxt;
	public RelativeLayout searchLayout;
	public LinearLayout listlayout;
	public TextView nocontact, datetxt, timetxt, safetytxtmark;
	public DbHelper db;
	/**
	 * Shared by loadContact, the adapter, exitSafety and the test button. loadContact replaces the
	 * whole list, so the adapter reads this field each time instead of keeping its own copy.
	 */
	public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	public ContactAdapter listAdapter;
	
	// 检测是否在编辑中
	public boolean searchPending = false;
	/**
	 * Holds the result of the last loadContact run; setSafetyEnabled loads the list only while
	 * this is false.
	 */
	public boolean isOpenPhoneList = false;
	/**
	 * Set when permissions are requested, then turned into elapsed milliseconds in
	 * onRequestPermissionsResult; the settings prompt is shown only when that time is under 800.
	 */
	public long startTime = 0;
	/**
	 * Created with the activity, so searchRunnable and the startup load run on the UI thread.
	 */
	public final Handler mHandler = new Handler();	
	// 读取手机联络人
	public final boolean loadContact() {
		// On Android 6 and later, a missing READ_CONTACTS permission is requested with code 10 and
		// the load stops here. A grant later calls loadContact again from
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (! ensurePermissions(new String[]{Manifest.permission.READ_CONTACTS}, false, 10))
				return false;
		}
		String[] storedNumbers = null;
		Cursor cursor = db.query("create table if not exists safety(ID integer primary key,phoneNumber text)", "select phoneNumber from safety");
		// The saved numbers go to the loader; storedNumbers stays null when the safety table is empty.
		if (cursor.getCount() > 0) {
			storedNumbers = new String[cursor.getCount()];
			int i = 0;
			while (!cursor.isAfterLast()) {
				storedNumbers[i] = cursor.getString(cursor.getColumnIndex("phoneNumber"));
				cursor.moveToNext();
				i++;
			}
		}
		cursor.close();

		nocontact.setVisibility(View.GONE);
		String searchText = searchTxt.getText().toString();
		// The loader gets the search text and the stored numbers, so it can both filter the list
		// and mark the rows already chosen.
		ContactLoader contactLoader = new ContactLoader();
		contacts = contactLoader.loadContacts(this, searchText, storedNumbers);
		// A null list means the contacts could not be read, which is different from an empty
		// result. The list becomes empty, the read-failure text is shown and false is returned, so
		// the caller treats the list as not open.
		if (contacts == null) {
			contacts = new ArrayList<ContactItem>();
			nocontact.setVisibility(View.VISIBLE);
			nocontact.setText(getString(R.string.read_contacts_no));
			listAdapter.notifyDataSetChanged();
			return false;
		}
		
		// An empty list still returns true. The text shown depends on whether a search filtered
		// everything out (nofind) or the phone has no contacts (nocontact).
		if (contacts.size() == 0) {
			nocontact.setVisibility(View.VISIBLE);
			// 判读是否手机联络人中没有数据.
			nocontact.setText(getString(searchText.length() > 0 ? R.string.nofind : R.string.nocontact));
		}
		listAdapter.notifyDataSetChanged();
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch(resultCode) {
				case 11: // 跳转到设定画面
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.parse("package:"+ getPackageName());
					intent.setData(uri);
					startActivityForResult(intent, 12); // 跳转到权限设置页面
					break;
				case 40:
					int index = data.getIntExtra("position", 0);
					datetxt.setTag(index);
					datetxt.setText(data.getStringExtra("title"));
					SettingsStore.setSetting(dayValue[index], 49);
					break;
				case 50:
					index = data.getIntExtra("position", 0);
					timetxt.setTag(index);
					timetxt.setText(data.getStringExtra("title"));
					SettingsStore.setSetting(timeItems[index], 50);
					break;
				// Empties the safety table and unticks every loaded contact, so exitSafety and the
				// test button then find no one selected.
				case 20000:
					db.ensureOpen();
					String sql = "create table if not exists safety(ID integer primary key,phoneNumber text)" ;
					DbHelper.db.execSQL(sql) ;
					sql = "delete from safety";
					DbHelper.db.execSQL(sql);
					for (int i = 0; i< contacts.size(); i++) {
						contacts.get(i).selected = false;
					}
					listAdapter.notifyDataSetChanged();
					break;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dayItems holds the labels and dayValue holds the stored values, matched by index. Setting 49
	 * holds the value string, and onCreate maps it back to a label by searching dayValue.
	 */
	public String[] dayItems = {"每天", "隔1天", "隔2天", "隔3天", "隔4天", "隔5天", "隔6天", "隔7天", "隔8天",
			"隔9天", "隔10天"} ;
	public String[] dayValue = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
	/**
	 * Setting 50 stores these strings verbatim; onCreate finds the index again by comparing
	 * strings.
	 */
	public String[] timeItems = {"7:00", "8:00", "9:00", "10:00", "11:00", "12:00", "13:00", 
								"14:00", "15:00", "16:00", "17:00", "18:00"};
	
	// 搜索联系人
	public Runnable searchRunnable = new Runnable() {
		public void run() {
			isOpenPhoneList = loadContact();
			searchPending = false;
			mHandler.removeCallbacks(searchRunnable);
		}
	};

	/**
	 * When setting 48 is "1", leaving requires at least one ticked contact in the list now loaded.
	 * Contacts hidden by the current search are not counted here, so the message box appears and
	 * the screen stays open.
	 */
	public final void exitSafety() {
		if (SettingsStore.getSetting(48).equals("1")) { // 安全功能是否打开
			boolean flag = false;
			// 檢查联系人列表是否安全人员
			for(int i = 0; i < contacts.size(); i++) {
				if (contacts.get(i).selected) { 
					flag = true;
					break;
				}
			}
			if (! flag) {
				ContactHelper.showMessageBox(this, getString(R.string.MessageTitle),
						getString(R.string.nosafetymen) + "," + getString(R.string.closesafe),
						"", "", 1, "", 0);
				return;
			}
		}
		this.finish();
	}

	/**
	 * Caches one row's views in the row's tag so that recycled rows skip findViewById.
	 */
	public static class ContactViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView phone;
		public CheckBox checkBox;
		public RelativeLayout row;
	}
	
	public class ContactAdapter extends BaseAdapter implements View.OnClickListener  {
		public LayoutInflater inflater;
		public ContactAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public int getCount() { return contacts.size(); }
		/**
		 * Returns the position itself, not the ContactItem; callers index contacts directly.
		 */
		public Object getItem(int position) { return position; };
		public long getItemId(int position) { return position; };

		/**
		 * A row is inflated only when there is no view to recycle, so text sizes and the checkbox
		 * listener are set once per row. The checkbox tag and the other fields are reset on every
		 * bind, because a recycled row may now show a different position. The photo is looked up
		 * on each bind and hidden when the lookup returns null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			View vi;
			if(convertView == null) {
				holder = new ContactViewHolder();
				vi = inflater.inflate(R.layout.activity_location_item, null);
				holder.row = (RelativeLayout)vi.findViewById(R.id.rowlayout);
				holder.photo = (ImageView)vi.findViewById(R.id.photo);
				holder.name = (TextView)vi.findViewById(R.id.name);
				holder.phone = (TextView)vi.findViewById(R.id.phone);
				holder.checkBox = (CheckBox)vi.findViewById(R.id.CheckBox1);
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-8));
				holder.phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-6));
				holder.checkBox.setOnClickListener(this);
				vi.setTag(holder);
			}else{
				vi = convertView;
				holder = (ContactViewHolder) vi.getTag();
			}
			holder.name.setText(contacts.get(position).name);
			holder.phone.setText(contacts.get(position).number);
			holder.checkBox.setTag(position);
			Drawable pic = null;
			pic = ContactHelper.loadContactPhoto(contacts.get(position).contactId, contacts.get(position).number, contacts.get(position).photoId);
			if (pic != null) {
				holder.photo.setImageDrawable(pic);
				holder.photo.setVisibility(View.VISIBLE);
			}else{
				holder.photo.setVisibility(View.GONE);
			}
			holder.checkBox.setChecked(contacts.get(position).selected);
			// Selected rows get the FFFFCC background and the rest white; this must be reset on
			// every bind because rows are recycled.
			holder.row.setBackgroundResource(contacts.get(position).selected ? R.color.FFFFCC : R.color.white);
			return vi;
		}
		public void onClick(View v) {
			// The tag holds the position set during the last getView, so the click acts on the
			// contact the row shows now.
			final int position = Integer.parseInt(v.getTag().toString()); // 所点击的位置
			switch(v.getId()) {
				case R.id.CheckBox1: // 是否选择
					CheckBox cb = (CheckBox)v; 
					// The stored numbers are counted, so contacts hidden by a search count too; the
					// clicked row is not stored yet. With three already stored the new tick is
					// undone, keeping at most three.
					if (cb.isChecked()) {
						Cursor all = db.query("create table if not exists safety(ID integer primary key,phoneNumber text)", "select ID from safety");
						int storedCount = all.getCount();
						all.close();
						if (storedCount >= 3) { // 联系人只能三人
							ContactHelper.showMessageBox(Safetysetup.this, getString(R.string.MessageTitle),
									getString(R.string.maxcontact),
									"", "", 1, "", 0);
							cb.setChecked(false);
							return;
						}
					}
					// The table is written before the in-memory flag is set, and unticking always
					// goes through. The refresh redraws the row colour.
					updateSaftyPerson(contacts.get(position).number, cb.isChecked());
					contacts.get(position).selected = cb.isChecked();
					listAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	/**
	 * normalizeNumbers gives the forms to match, and there is one "REPLACE(phoneNumber,' ','') =?"
	 * term per form, joined by "or". With two forms the clause is " REPLACE(phoneNumber,' ','') =?
	 * or  REPLACE(phoneNumber,' ','') =?". Ticking inserts only when no stored row matches any
	 * form, so the same number is not stored twice. Unticking deletes every row that matches any
	 * form.
	 */
	private void updateSaftyPerson(final String phone, final boolean check) {
		// 新增或删除 安全人员人
		String sql = "" ;
		String where = ""; 
		String[] phones = ContactHelper.normalizeNumbers(phone);

		if (check) {
			for (int i = 0; i < phones.length; i++) {
				if (!where.isEmpty())
					where = where + " or ";
				where = where + " REPLACE(phoneNumber,' ','') =?";
			}
			sql = "select id from safety where " + where;
			Cursor cursor = db.queryWithArgs("create table if not exists safety(ID integer primary key,phoneNumber text)", sql, phones);
			int count = cursor.getCount();
			cursor.close();
			if (count <= 0) {
				// The raw number is stored, not a normalized form; the REPLACE in the match
				// removes spaces when comparing later.
				phones = new String[1];
				phones[0] = phone;
				sql = "insert into safety (phoneNumber) values (?)" ;
				db.ensureOpen();
				DbHelper.db.execSQL("create table if not exists safety(ID integer primary key,phoneNumber text)");
				DbHelper.db.execSQL(sql, phones) ;
			}
		}else{
			for (int i = 0; i < phones.length; i++) {
				if (!where.isEmpty())
					where = where + " or ";
				where = where + " REPLACE(phoneNumber,' ','') =?";
			}
			sql = "delete from safety where " + where;
			db.ensureOpen();
			DbHelper.db.execSQL("create table if not exists safety(ID integer primary key,phoneNumber text)");
			DbHelper.db.execSQL(sql, phones);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safetysetup);
		
		((ImageButton)findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitSafety();
			}
		});
		
		nocontact = (TextView)findViewById(R.id.nocontact);
		nocontact.setVisibility(View.GONE);
		
		clearBtn = (Button)findViewById(R.id.clearbtn);
		clearBtn.setOnClickListener(this);
		
		safetytxtmark = (TextView)findViewById(R.id.safetytxtmark);
		
		contactList = (ListView)findViewById(R.id.listView1);
		
		listlayout = (LinearLayout)findViewById(R.id.listlayout);
		
		onOff = (ImageButton)findViewById(R.id.onoffbtn);
		onOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tag = v.getTag().toString();
				String tag1 = (tag.equals("0") ? "1" : "0");
				setSafetyEnabled(tag1);
			}
		});
		
		datetxt = (TextView)findViewById(R.id.datetext);
		datetxt.setOnClickListener(this);
		// A stored interval is shown by finding its index in dayValue. An empty setting defaults
		// to index 0, "每天", and that default is saved at once.
		String timeLapse = SettingsStore.getSetting(49);
		if(!timeLapse.isEmpty()) {
			for(int i = 0; i < dayValue.length; i++) {
				if(dayValue[i].equals(timeLapse)) {
					datetxt.setText(dayItems[i]);
					datetxt.setTag(i);
					break;
				}
			}
		}else{
			timeLapse = dayValue[0];
			datetxt.setText(dayItems[0]);
			SettingsStore.setSetting(timeLapse, 49);
			datetxt.setTag(0);
		}

		timetxt = (TextView)findViewById(R.id.timetext);
		timetxt.setOnClickListener(this);

		// The same lookup is done for the hour. When the hour is empty it defaults to index 3,
		// "10:00", which is stored. The text is set from the stored string in both cases.
		timeLapse = SettingsStore.getSetting(50);
		if(!timeLapse.isEmpty()) {
			for(int i = 0; i < timeItems.length; i++) {
				if(timeItems[i].equals(timeLapse)) {
					timetxt.setTag(i);
					break;
				}
			}
		}else{
			// 默认早上10点
			timeLapse = timeItems[3];
			SettingsStore.setSetting(timeLapse, 50);
			timetxt.setTag(3);
		}
		timetxt.setText(timeLapse);
		
		((Button)findViewById(R.id.safetytestbtn)).setOnClickListener(this);
				
		searchLayout = (RelativeLayout)findViewById(R.id.searchlayout);
		searchLayout.setVisibility(View.GONE);
		
		searchBtn = (ImageButton)findViewById(R.id.searchbtn);
		searchBtn.setOnClickListener(this);

		((ImageButton)findViewById(R.id.ImageButton01)).setOnClickListener(this);
		
		searchTxt = (EditText)findViewById(R.id.searchtext);
		searchTxt.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int tart, int count, int after) { }
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				// Only the first edit in a quiet period schedules a load, one second later;
				// further edits before that run only change the text the run will read.
				public void afterTextChanged(Editable s) {
					if (!searchPending) { // 如果开始查找则等待1秒之后再开始
						searchPending = true;
						mHandler.postDelayed(searchRunnable, 1000);
					}
				}
			}
		);
		// The adapter is created here, after the listeners, and must exist before any loadContact
		// run, because loadContact calls notifyDataSetChanged on it.
		db = new DbHelper();
		listAdapter = new ContactAdapter();
		contactList.setAdapter(listAdapter);

		String onOffSetup = SettingsStore.getSetting(48);
		// An unset switch counts as off.
		if(onOffSetup.equals("")) onOffSetup = "0";
		if(onOffSetup.equals("1")) {
			// With checkOnly true nothing is asked here; if any of the four permissions is missing
			// the switch is shown off, while setting 48 keeps its stored "1".
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ensurePermissions(new String[] {Manifest.permission.READ_CONTACTS,
					Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS}, true, 0)) {
				if (onOffSetup.equals("1")) {
					// The first load is posted 100 ms later instead of running inside onCreate.
					mHandler.postDelayed(searchRunnable, 100);
				}
			}else{
				onOffSetup = "0";
			}
		}
		updateOnOffView(onOffSetup); 
	}

	/**
	 * When turning on under Android 6 or later, the SMS permissions are asked first and then
	 * READ_CONTACTS, both with code 30. The method returns false while a request is pending. After
	 * a grant, the code 30 reply calls this method with "1" again, which moves on to the next
	 * missing group until both are held. Turning off asks for nothing. After saving the setting,
	 * the contacts are loaded only if no earlier load succeeded.
	 */
	public final boolean setSafetyEnabled(final String tag) { // 设置服务功能
		String[] permissons;
		if (tag.equals("1") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissons = new String[] {Manifest.permission.READ_SMS, 
							Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS};
			if (! ensurePermissions(permissons, false, 30))
				return false;
			permissons = new String[] {Manifest.permission.READ_CONTACTS};
			if (! ensurePermissions(permissons, false, 30))
				return false;
		}
		SettingsStore.setSetting(tag, 48);
		updateOnOffView(tag);
		if (tag.equals("1") && !isOpenPhoneList) {
			isOpenPhoneList = loadContact(); // 开启服务判读是否打开联系人列表
		}
		return true;
	}

	public final void updateOnOffView(String tag) {
		// The button tag holds the current state, and the button's click listener reads it to
		// decide which state to switch to.
		onOff.setTag(tag);
		if(tag.equals("0")) {
			onOff.setImageResource(R.drawable.noselect);
			listlayout.setVisibility(View.GONE);
			safetytxtmark.setText(getString(R.string.safetytxtmark));
		}else{
			onOff.setImageResource(R.drawable.select);
			listlayout.setVisibility(View.VISIBLE);
			// When the switch is on, only the first line of the safetytxtmark string is shown;
			// when it is off, the full text is shown.
			String[] tmp = getString(R.string.safetytxtmark).split("\n");
			safetytxtmark.setText(tmp[0]);
		}
	}

	// 是否全部授权
	public final boolean allGranted(int[] grantResults) {
        // An empty results array counts as all granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public final boolean shouldShowRationale(String[] permissions) {
        // True only when every permission still qualifies for a rationale; an empty array gives
        // true.
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

     // 请求权限，已经拥有权限时返回true
	@RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean ensurePermissions(String[] permissions, boolean checkOnly, int requestCode) {
        // Only the missing permissions are requested, and the time of the request is recorded for
        // the 800 ms check. The method returns true only when none are missing. With checkOnly
        // true it only reports. Because of the API annotation, callers guard the call with an SDK
        // check.
        List<String> lackPermissions = new ArrayList<>();
        for (String per : permissions) { // 过滤掉已经拥有权限的
            if (checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                lackPermissions.add(per);
            }
        }
        if (lackPermissions.size() == 0) {
            return true;
        } else if (!checkOnly){
            String[] permissionArray = new String[lackPermissions.size()];
            lackPermissions.toArray(permissionArray);
            startTime = System.currentTimeMillis();
            requestPermissions(permissionArray, requestCode);
        }
        return false;
    }

	
	public void onClick(View v) {
		switch (v.getId()) {
			// The current selection index comes from the view tag set in onCreate or
			// onActivityResult. The number 40 or 50 is sent both as the "result" extra and as the
			// request code, and onActivityResult handles these numbers as result codes.
			case R.id.datetext:
				Intent intent = new Intent(Safetysetup.this, SelectRadio.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("index", Integer.parseInt(datetxt.getTag().toString()));
				intent.putExtra("title", "");
				intent.putExtra("result", 40);
				intent.putExtra("itemlist", dayItems);
				startActivityForResult(intent, 40);
				break ;
			case R.id.timetext:
				Intent intent2 = new Intent(Safetysetup.this, SelectRadio.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent2.putExtra("index", Integer.parseInt(timetxt.getTag().toString()));
				intent2.putExtra("title", "");
				intent2.putExtra("result", 50);
				intent2.putExtra("itemlist", timeItems);
				startActivityForResult(intent2, 50);
				break ;
			// Only asks for confirmation here; the safety table is not touched in this branch.
			case R.id.clearbtn:
				ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), 
						getString(R.string.confirm) + getString(R.string.clearbtn) + "?",
							""+ getString(R.string.button_yes), getString(R.string.button_no), 0, "", 0);
				break ;
			// Safety opens only when some contact in the list now loaded is ticked; otherwise the
			// nosafetymen message is shown.
			case R.id.safetytestbtn:
				boolean flag = false;
				for(int i = 0; i < contacts.size(); i++) {
					if (contacts.get(i).selected) { 
						flag = true;
						Intent safetyintent = new Intent(Safetysetup.this, Safety.class);
						safetyintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(safetyintent);
						break;
					}
				}
				if (! flag) {
					ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.nosafetymen),
							"", "", 1, "", 0);
					return;
				}
				break ;
			case R.id.searchbtn:
				searchLayout.setVisibility(searchLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break ;
			case R.id.ImageButton01:
				// Emptying the search text fires the TextWatcher, so the full list reloads one
				// second later.
				searchTxt.setText("");
				break ;
			default:
				return;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		contacts.clear();
		// The pending search is removed before db is set to null, so searchRunnable cannot call
		// loadContact on a null db after the screen is gone.
		mHandler.removeCallbacks(searchRunnable) ;
		db.checkOpen();
		db = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back goes through exitSafety, so an enabled switch with no ticked contact keeps the
			// screen open.
			case KeyEvent.KEYCODE_BACK: // Press Back
				exitSafety();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 选择权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// startTime now holds how long the request took, in milliseconds. After a denial, nothing
		// is shown when a rationale can still be shown or when the reply took 800 ms or more. For
		// example, a denial that arrives in 300 ms with no rationale shows a message box that
		// passes 11, the code onActivityResult uses to open the app settings.
		startTime = System.currentTimeMillis() - startTime;
        switch (requestCode) {
			case 10: // READ_CONTACTS
				if (allGranted(grantResults)) {
					loadContact();
					return ;
				}else if (shouldShowRationale(permissions))
					return ;
				if (startTime >= 800)
					return ;
				ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.read_contacts_no),
						getString(R.string.setpermission), "取消", 1, "", 11);
				break ;
			case 30: // READ_SMS, RECEIVE_SMS, SEND_SMS
				if (allGranted(grantResults)) {
					// Calls setSafetyEnabled again, which may now request READ_CONTACTS with the
					// same code 30.
					setSafetyEnabled("1");
					return ;
				}else if (shouldShowRationale(permissions))
					return ;
				if (startTime >= 800)
					return ;
				ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.safety_no),
						getString(R.string.setpermission), "取消", 1, "", 11);
				break ;
		}
	}
}
