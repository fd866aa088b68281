/*
 * Shows the device call log as a searchable list with an "all calls" tab and a missed-calls tab,
 * and lets the user call, speak, blacklist, add to contacts or delete entries. loadRecords queries
 * the call log provider into the shared records list, and the inner CallRecordAdapter draws each
 * CallRecord from that list. Runtime permissions gate every read, write and call: checkPermissions
 * asks for them, and onRequestPermissionsResult replays the interrupted action once they are
 * granted. Per-row state (highlighted, expanded detailText, selected) lives on the CallRecord
 * objects, so it is lost whenever loadRecords clears and refills the list.
 */
package app.calculator;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import androidx.fragment.app.Fragment;

import app.io.SettingsStore;

import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Tishibox;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CallRecordFragment extends Fragment implements OnClickListener {

	
	public ListView listView;
	/**
	 * Index into records, not a ListView position; list positions are one higher because of the
	 * header view. It is static, so every instance of this fragment shares it.
	 */
	public static int selectedPosition = 0;
	/**
	 * Speaks the tapped contact name and number through speak(); onDestroy stops it.
	 */
	public SpeechHelper player = new SpeechHelper();
	public CallRecordAdapter adapter;
	public RelativeLayout callLayout;
	public ImageButton clearButton;
	public RelativeLayout searchLayout;
	public EditText searchText;
	public LinearLayout bootLayout;
	/**
	 * Backing list for the adapter; loadRecords clears and refills it, and every click handler
	 * mutates its elements in place.
	 */
	public ArrayList<CallRecord> records = new ArrayList<CallRecord>();
	/**
	 * 1 means the missed-calls tab; any other value, including the initial -1, means all calls.
	 * loadRecords stores the type it was last asked for here.
	 */
	public int callType=-1;
	/**
	 * When true, rows show checkboxes and taps toggle selection instead of opening the call bar.
	 */
	public boolean editMode=false;
	public TextView emptyText;
	
	/**
	 * Debounce flag: set when a search is scheduled and cleared when mSearchRunnable runs, so a
	 * burst of keystrokes schedules only one search.
	 */
	public boolean mSearchPending = false;
	public final Handler mHandler = new Handler();
	/**
	 * Id of the last delete request, kept so that deleteRecords can be replayed after
	 * WRITE_CALL_LOG is granted. "-1" means "delete every selected record".
	 */
	public static String deleteTag="-1";
	private static final int CALLLOG_PERMISSION_REQUEST = 10;
	private static final int CALL_PERMISSION_REQUEST = 40;
	private static final int WRITECALL_PERMISSION_REQUEST = 30;
	//记录最近一次申请权限的耗时。
	//反映了用户是否点击了“拒绝并不再询问”
	public long mPermissionRequestTime = 0L;
    
	private static final int SETTINGS_REQUEST = 15;
	private static final int WRITECALL_SETTINGS_REQUEST = 32;
	private static final int CALL_SETTINGS_REQUEST = 42;
	public static final int CALLTAB_SETTINGS_REQUEST = 31;
	public static final int CALLTAB_WRITECALL_SETTINGS_REQUEST = 41;
	
    /**
     * Runs one second after the first edit in a burst of typing. It reads the search box text at
     * that moment, so later keystrokes are still included; it is skipped quietly without
     * READ_CALL_LOG.
     */
    public Runnable mSearchRunnable = new Runnable() {
        @Override
		public void run() {
        	mHandler.removeCallbacks(mSearchRunnable);
        	mSearchPending = false;
        	
        	if (hasCallLogPermission() == false) {
        		return;
        	}
        	
        	loadRecords(callType,true,false);
            }
        };
    public Button unansweredButton;
    public Button allButton;

	/**
	 * Returns true only when every listed permission is already granted. In silent mode it returns
	 * false without asking; otherwise it requests the missing permissions, records the request
	 * time for the "never ask again" heuristic, and, if hintText is non-null, opens the Tishibox
	 * hint activity 300 ms later on top of the system dialog.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean checkPermissions(String[] neededPermissions, boolean silent, int requestCode, String hintText) {
		ArrayList<String> newPermissions = new ArrayList<String>();
		for (String perm : neededPermissions) {
			if (getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				newPermissions.add(perm);
			}
		}
		if (newPermissions.size() == 0)
			return true;
		if(silent)
			return false;
		
		String[] newPerms = new String[newPermissions.size()];
		newPermissions.toArray(newPerms);
		mPermissionRequestTime = System.currentTimeMillis();
		requestPermissions(newPerms, requestCode);

		if (hintText != null) {
			Handler myHandler= new Handler();
			 Runnable myRunnable = new Runnable() {
			   public void run() {
			        Intent intent = new Intent(getActivity(), Tishibox.class);
			        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			         intent.putExtra("tishitext", hintText);
				     startActivity(intent);
			   }
			};

			myHandler.postDelayed(myRunnable, 300);
		}
		return false;
	}
	
	@Override
	public void onHiddenChanged(boolean isHidden){
		super.onHiddenChanged(isHidden);
		if(!isHidden){
			editMode=false;

			setLayoutVisible(false, 0);
			setLayoutVisible(false, 1);
			
			// callType 1 shows the missed-calls tab; any other value shows all calls. Editing, the
			// action bar and the bottom bar are reset each time the fragment is shown again.
			if(callType!=1){
				allButton.setTextColor(getResources().getColor(R.color.Orange));
				unansweredButton.setTextColor(getResources().getColor(R.color.white));
				
				if (hasCallLogPermission() == false)
					return;
				
				loadRecords(0,true,false);
			}else{

				allButton.setTextColor(getResources().getColor(R.color.white));
				unansweredButton.setTextColor(getResources().getColor(R.color.Orange));

				if (hasCallLogPermission() == false)
					return;
				
				loadRecords(1,true,false);
			}
		
		}
	}
	/**
	 * which 0 toggles the call bar (callLayout) and which 1 toggles the bottom edit bar
	 * (bootLayout); other values do nothing.
	 */
	public final void setLayoutVisible(boolean visible, int which) {
		switch (which) {
		case 0:
			callLayout.setVisibility((visible) ? View.VISIBLE
					: View.GONE);
			break;
		case 1:
			bootLayout.setVisibility((visible) ? View.VISIBLE
					: View.GONE);
			break;
		}

	}
	/**
	 * With deleteID "-1", deletes every selected record, walking from the end of the list and
	 * stopping at the first failure. Otherwise it deletes the one record with that id. The list is
	 * reloaded only if at least one delete succeeded. Without WRITE_CALL_LOG it requests the
	 * permission and returns; onRequestPermissionsResult then calls this again with the saved
	 * deleteTag.
	 */
	public final void deleteRecords(String deleteID) {
		deleteTag = deleteID;

		// deleteTag is set before this check so the request can be replayed after the permission
		// dialog.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (checkPermissions(new String[] { Manifest.permission.WRITE_CALL_LOG }, false, WRITECALL_PERMISSION_REQUEST, getString(R.string.del_callrecord_no)) == false)
				return;
		}
		boolean deleteok=false;
		if (deleteID.equals("-1")) {
			for (int i = records.size()-1; i >=0; i--) {
				if (records.get(i).selected == false)
					continue;
				if (deleteRecord(records.get(i).recordId))
					deleteok = true;
				else
					break;
			}
		}
		else
			deleteok = deleteRecord(deleteID);
		if (deleteok == false)
			return;
		loadRecords(callType,true,false);
		       	
	}
	
	@Override
	public void onResume() {

		super.onResume();
		
	}

	/**
	 * Returns true when the provider reports at least one deleted row. A thrown exception leaves
	 * result at 0, so failures and exceptions both show the same message box and return false.
	 */
	public final boolean deleteRecord(String recordId) {
		int result = 0;

		try {
			ContentResolver cr = getActivity().getContentResolver();
			String where = "_id="+recordId;
			result = cr.delete(CallLog.Calls.CONTENT_URI, where, null);
		} catch (Exception e) {

		}
		if (result > 0)
			return true;
		else {
			ContactHelper.showMessageBox(ContactHelper.activity,
					getString(R.string.MessageTitle),
					getString(R.string.del_callrecord_not), "", "",
					1, "", 0);
			return false;
		}

	}

     /**
      * Binds records to list rows and handles the per-row buttons; every row button and checkbox
      * carries its record index as a tag, which onClick reads back.
      */
     public class CallRecordAdapter extends BaseAdapter implements  OnClickListener {
		public LayoutInflater inflater;
		public DbHelper mDb;
		public String strSQL;
		public CallRecordAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
				
				// Gives access to the local database that holds the phoneblacklist table, opened
				// on demand in onClick.
				mDb = new DbHelper();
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
		 
		/**
		 * Reuses the row view through a CallItemHolder stored as the view tag, so findViewById and
		 * listener setup run only when a row is first inflated. The index tags must be rebound on
		 * every call because recycled rows move between positions.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			CallItemHolder holder;
			if (v == null) {
				holder = new CallItemHolder();
				v = inflater.inflate(R.layout.activity_callitem, parent, false);
				holder.topLayout=(RelativeLayout)v.findViewById(R.id.toplayout);
				holder.doLayout=(LinearLayout)v.findViewById(R.id.dolayout);
				holder.nameText = (TextView) v.findViewById(R.id.textView1);
				holder.numberText = (TextView) v.findViewById(R.id.textView2);
				holder.iconImage = (ImageView) v.findViewById(R.id.qrimage);
				holder.timeText = (TextView) v
						.findViewById(R.id.timelongtext);
				holder.blacklistFlag=(ImageView)v.findViewById(R.id.blacklistflag);
				holder.deleteButton=(Button)v.findViewById(R.id.delbtn);
				holder.blacklistButton=(Button)v.findViewById(R.id.blacklist);
				holder.doImage=(ImageView)v.findViewById(R.id.dobtn);
				holder.addContactButton=(Button)v.findViewById(R.id.addtocontact);
				holder.checkBox=(CheckBox)v.findViewById(R.id.checkBox1);
				
				holder.deleteButton.setOnClickListener(this);
				holder.doImage.setOnClickListener(this);
				holder.blacklistButton.setOnClickListener(this);
				holder.addContactButton.setOnClickListener(this);
				holder.checkBox.setOnClickListener(this);
				
				holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						AppSettings.getTextSize(0));
				holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						AppSettings.getTextSize(0));
				
				v.setTag(holder);
			} else {
				holder = (CallItemHolder) v.getTag();
			}
			holder.deleteButton.setTag(position);
			holder.blacklistButton.setTag(position);
			holder.doImage.setTag(position);
			holder.addContactButton.setTag(position);
			holder.checkBox.setTag(position);
			
			// loadRecords builds contactName as "" + cached name, so a missing name arrives as the
			// text "null"; such rows show an "add to contact" button instead of a name.
			if(records.get(position).contactName.equals("null"))
			{
				holder.nameText.setVisibility(View.GONE);
				holder.addContactButton.setVisibility(View.VISIBLE);
			}
			else{
			holder.nameText.setVisibility(View.VISIBLE);
			holder.nameText.setText(records.get(position).contactName);
			holder.addContactButton.setVisibility(View.GONE);
			}
			holder.numberText.setText(records.get(position).number);
			holder.timeText.setTextColor(getResources().getColor(
					R.color.black));
			holder.timeText
					.setText(records.get(position).dateText + "  "
							+ records.get(position).durationText);

			// Incoming, outgoing and missed calls each get their own icon or text. Missed calls
			// replace the duration with red "unanswered" text, and any other type is shown as
			// rejected.
			if (records.get(position).callKind == Calls.INCOMING_TYPE) {
				holder.iconImage.setImageResource(R.drawable.callin);
			} else {
				if (records.get(position).callKind == Calls.OUTGOING_TYPE) {
					holder.iconImage.setImageResource(R.drawable.callout);
				} else {

					if (records.get(position).callKind == Calls.MISSED_TYPE) {
						holder.iconImage.setImageResource(R.drawable.callin);
						holder.timeText.setTextColor(getResources().getColor(
								R.color.red));
						holder.timeText.setText(records.get(position).dateText
								+ " " + getString(R.string.weijie));
					} else {

						holder.iconImage.setImageResource(R.drawable.callin);
						holder.timeText.setText(records.get(position).dateText
								+ " " + getString(R.string.Reject));
					}
				}
			}
			if(records.get(position).highlighted)
			holder.topLayout.setBackgroundResource(R.color.Orange);
			else
			holder.topLayout.setBackgroundResource(R.color.white);
			
			if(ContactHelper.isBlacklisted(records.get(position).number))
				{
				holder.blacklistButton.setText(R.string.removeblacklist);
				holder.blacklistButton.setTextColor(getResources().getColor(R.color.red));
				holder.blacklistFlag.setVisibility(View.VISIBLE);
				}
			else
				{
				holder.blacklistButton.setText(R.string.addtoblacklist);
				holder.blacklistFlag.setVisibility(View.GONE);
				holder.blacklistButton.setTextColor(getResources().getColor(R.color.help_view));
				}
			// An empty detailText means the row's action area is collapsed; "1" is set by the
			// expand button to open it.
			if(records.get(position).detailText.equals("")){
			holder.doLayout.setVisibility(View.GONE);
				holder.doImage.setImageResource(R.drawable.down);}
			else{
				holder.doLayout.setVisibility(View.VISIBLE);
				holder.doImage.setImageResource(R.drawable.up);}
			
			holder.checkBox
			.setVisibility((editMode == true) ? View.VISIBLE : View.GONE);
			holder.checkBox.setChecked(records.get(position).selected);
			
			return v;
		}
        @Override
        public int getCount() {
			return records.size();
		}
    	   /**
    	    * Clears the highlight on the previously selected row and hides the call bar before
    	    * selectedPosition is replaced by the clicked row's index tag. Only the expand and
    	    * blacklist branches fall through to notifyDataSetChanged; the others return early.
    	    */
    	   @Override
			public void onClick(View v) {
				
				if(selectedPosition>=0&&selectedPosition<records.size())
					records.get(selectedPosition).highlighted=false;
				setLayoutVisible(false, 0);
				selectedPosition=Integer.parseInt(v.getTag().toString());
				
				switch(v.getId()){
				case R.id.checkBox1:
					records.get(selectedPosition).selected=((CheckBox)v).isChecked();
                	return;

				case R.id.addtocontact:
					Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("tel", records.get(selectedPosition).number);
					intent.setClass(getActivity(), BookAdd.class);
			        getActivity().startActivityForResult(intent, 1);
			        return;
				case R.id.dobtn:

					// Expanding one row first collapses and unhighlights every other row through
					// clearSelection, so at most one row is open.
					if(records.get(selectedPosition).detailText.equals(""))
					{	
						clearSelection(CallRecordFragment.this);
						records.get(selectedPosition).detailText="1";
					}
					else
					records.get(selectedPosition).detailText="";
				
					break;
					
				case R.id.blacklist:

					// Removal matches every normalized form of the number against stored numbers
					// with spaces removed. For example, two forms give "delete from phoneblacklist
					// where REPLACE(tel,' ','') =? or REPLACE(tel,' ','') =?" bound to both
					// strings.
					if(ContactHelper.isBlacklisted(records.get(selectedPosition).number))
					{
						strSQL="delete from  phoneblacklist where ";
						String[] curStrings = ContactHelper.normalizeNumbers(records.get(selectedPosition).number);
						String sql1="";
						for (int i = 0; i < curStrings.length; i++) {
							if (sql1.isEmpty() == false)
								sql1 += " or ";
							sql1 += " REPLACE(tel,' ','') =?";
						}
						strSQL += sql1;
						mDb.ensureOpen();
						// The table is created on first use, so both the delete and the insert can
						// run on a fresh database.
						DbHelper.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
						DbHelper.db.execSQL(strSQL,curStrings);
					}
					else
					{
						strSQL="insert into phoneblacklist (tel) values (?)";
						mDb.ensureOpen();
						DbHelper.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
						DbHelper.db.execSQL(strSQL,new String[]{records.get(selectedPosition).number});
					}
					break;
					
				case R.id.delbtn:
					
					deleteRecords(
							records.get(selectedPosition).recordId);
					return;
				default:
					return;
				}
				adapter.notifyDataSetChanged();

			}
		}
	 
	/**
	 * Wires the search box, list, tab buttons and edit bar, then loads the tab named by callType.
	 * The adapter must be set before loadRecords runs, because loadRecords ends with
	 * adapter.notifyDataSetChanged().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.activity_callrecord, container, false);

		callLayout = (RelativeLayout) v.findViewById(R.id.calllayout);
		setLayoutVisible(false, 0);

		ImageButton callBtn = (ImageButton) v.findViewById(R.id.callbtn);

		 
		callBtn.setOnClickListener(new OnClickListener() {
			@Override
	        public void onClick(View arg0) {
				callNumber();
			}
		});
		clearButton = (ImageButton) v.findViewById(R.id.clearbtn);
		clearButton.setVisibility(View.GONE);
		// Clearing the text triggers afterTextChanged, which schedules a fresh unfiltered search.
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
	        public void onClick(View v) {

				searchText.setText("");
				clearButton.setVisibility(View.GONE);
			}
		});

		searchLayout = (RelativeLayout) v.findViewById(R.id.searchlayout);
		searchText = (EditText) v.findViewById(R.id.searchtext);
		searchText.addTextChangedListener(new TextWatcher(){

	        // Any edit leaves edit mode and hides both bars. The search is posted only if none is
	        // already pending, so typing "abc" quickly schedules one search, which runs one second
	        // after the "a".
	        public void afterTextChanged(Editable s) {
				editMode=false;
				setLayoutVisible(false, 0);
	 			setLayoutVisible(false, 1);
				clearButton.setVisibility(s.length() == 0 ? View.GONE
						: View.VISIBLE);
				if (!mSearchPending) {
					mSearchPending = true;
					mHandler.postDelayed(mSearchRunnable, 1000L);
				}
	        }

	        public void beforeTextChanged(CharSequence s, int start, 
	             int count, int after){
	        }

	        public void onTextChanged(CharSequence s, int start, 
				  int before, int count){
	        }
	    });
          
		
		listView = (ListView) v.findViewById(R.id.listView1);
		// The header occupies list position 0, so the item listeners below subtract 1 to index
		// records.
		View headerView=inflater.inflate(R.layout.activity_header_list_view, null,false);
		   listView.addHeaderView(headerView, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The search bar is shown only while the header row is the first visible item.
				searchLayout
				.setVisibility((firstVisibleItem > 0) ? View.GONE
						: View.VISIBLE);
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				setLayoutVisible(false,0);

				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (listView.getLastVisiblePosition() == (listView.getCount() - 1)) {

					}

					break;
				}
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// In edit mode a tap only toggles the row's checkbox state.
				if(editMode){
				 
				 records.get(position-1).selected=!records.get(position-1).selected;
                	adapter.notifyDataSetChanged();
                	return;
                }
                // A normal tap selects the row: it clears all other row state, shows the call bar,
                // stores the number on the bar's tag for callNumber, highlights the row and speaks
                // the name followed by the number.
                selectedPosition = position-1;
                
                clearSelection(CallRecordFragment.this);
				
                setLayoutVisible(true,0);


				callLayout.setTag(records.get(selectedPosition).number);
				setLayoutVisible(false, 1);
				records.get(selectedPosition).highlighted=true;
				adapter.notifyDataSetChanged();

				String name=records.get(selectedPosition).contactName;
				// Missing names are stored as the text "null"; blanking it avoids speaking that
				// word.
				if(name.equals("null")) name="";
				speak(CallRecordFragment.this, name + records.get(selectedPosition).number, 1f);
				}

		});
		
		listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener()  
        {  
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(editMode){
					 
					 records.get(position-1).selected=!records.get(position-1).selected;
	                	adapter.notifyDataSetChanged();
	                	return true;
	                }
				// A long press on the already selected row returns false, so it is not consumed
				// and the row is not selected again.
				if(selectedPosition==(position-1)) return false;
				selectedPosition = position-1;
				
				clearSelection(CallRecordFragment.this);
				
                setLayoutVisible(true,0);


				callLayout.setTag(records.get(selectedPosition).number);
				setLayoutVisible(false, 1);
				records.get(selectedPosition).highlighted=true;
				adapter.notifyDataSetChanged();

				String name=records.get(selectedPosition).contactName;
				if(name.equals("null")) name="";
				speak(CallRecordFragment.this,name + records.get(selectedPosition).number, 1f);
                    return true;  
            }  
              
        });  
      
		
        // Toggles edit mode. Entering it clears all row state, hides the call bar, shows the
        // bottom bar and gives a short vibration 10 ms later; leaving it hides the bottom bar.
        ImageButton selectBtn=(ImageButton)v.findViewById(R.id.selectbtn);
		selectBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(editMode==false)
				{
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							ContactHelper.vibrateShort(getActivity());
							handler.removeCallbacks(this);
						}
					}, 10);

					 clearSelection(CallRecordFragment.this);
					editMode=true;

					setLayoutVisible(false,0);
					setLayoutVisible(true, 1);
				}
				else
				{
					editMode=false;
				
					setLayoutVisible(false, 1);
				}
				adapter.notifyDataSetChanged();
			}

			
		});	
		
		allButton=(Button)v.findViewById(R.id.allbtn);
		allButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				allButton.setTextColor(getResources().getColor(R.color.Orange));
				unansweredButton.setTextColor(getResources().getColor(R.color.white));
				setLayoutVisible(false,0);
				loadRecords(0,true,true);
				
			}

			
		});	
		unansweredButton=(Button)v.findViewById(R.id.weibtn);
		unansweredButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showUnansweredTab();
			}
		});
		bootLayout = (LinearLayout) v.findViewById(R.id.bootlayout);
		setLayoutVisible(false, 1);
		RelativeLayout cancelLayout = (RelativeLayout) v.findViewById(R.id.cancel_layout);
		RelativeLayout boot_selAll = (RelativeLayout) v.findViewById(R.id.selall_layout);
		RelativeLayout boot_noselAll = (RelativeLayout) v.findViewById(R.id.noselall_layout);
		RelativeLayout deleteLayout = (RelativeLayout) v.findViewById(R.id.del_layout);
		
		cancelLayout.setOnClickListener(this);
		boot_selAll.setOnClickListener(this);
		boot_noselAll.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		
		emptyText=(TextView)v.findViewById(R.id.norecorder);
		emptyText.setVisibility(View.GONE);
		
		adapter = new CallRecordAdapter();
		listView.setAdapter(adapter);

		// callType is 1 here only if a missed-calls tab was chosen earlier, since loadRecords
		// stores the last requested type.
		if (callType == 1){
			showUnansweredTab();
			
		}
		else
		loadRecords(callType,true,true);

		return v;
	}


	/**
	 * Checks silently and never prompts; on API levels below 23 the install-time grant is assumed.
	 */
	public final boolean hasCallLogPermission() {

		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return checkPermissions(new String[] { Manifest.permission.READ_CALL_LOG }, true, 0, null);
		}
		return true;
	}


	/**
	 * Loads the missed-call list and then, only if WRITE_CALL_LOG is already granted, marks every
	 * missed call still flagged as new as seen by setting its new column to 0.
	 */
	public final void showUnansweredTab()
	{
		
		allButton.setTextColor(getResources().getColor(R.color.white));
		unansweredButton.setTextColor(getResources().getColor(R.color.Orange));
		
		setLayoutVisible(false,0);
		
		loadRecords(1,true,true);

		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (checkPermissions(new String[] { Manifest.permission.WRITE_CALL_LOG }, true, WRITECALL_PERMISSION_REQUEST, null) == false)
				return;
		}

		ContentValues val = new ContentValues(1);
        val.put("new", "0");
        
        ContentResolver resolver = getActivity().getContentResolver();
		resolver.update(CallLog.Calls.CONTENT_URI, val, "type=" + Calls.MISSED_TYPE+ " AND new !=0", null);
		
	}

	 /**
	  * Reloads the list when resultCode is 1 or 10. For any other result it reloads only after
	  * returning from the app settings screen opened for READ_CALL_LOG, and only if that
	  * permission is now granted. Exceptions are swallowed.
	  */
	 @Override
	    public void onActivityResult(final int requestCode, final int resultCode,
                final Intent data) {

		    super.onActivityResult(requestCode, resultCode, data);
		    try{
		    if (resultCode == 1) {
		        if (hasCallLogPermission() == false) return;
		        loadRecords(callType, true, false);
	        } else {
	            if (resultCode != 10) {
	                if (resultCode == CALLTAB_SETTINGS_REQUEST || resultCode == CALLTAB_WRITECALL_SETTINGS_REQUEST) return;
	                if (requestCode == SETTINGS_REQUEST) {
	                    if (hasCallLogPermission() == false) return;
	                    loadRecords(callType, true, false);
	                }
                }
	            else {
	                loadRecords(callType, true, false);
					return;
				}
			}
		    }
		    catch(Exception ex){}
	    }

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // The stored request time is turned into the time the dialog took to return.
	    mPermissionRequestTime = System.currentTimeMillis() - mPermissionRequestTime;
	    	
	  //判断是否勾选禁止后不再询问 
	  final boolean alwaysDeny = (mPermissionRequestTime < 800);
	    // Each request code replays its action once granted: reading reloads the list, calling
	    // dials, writing replays the delete. If every permission was refused without a rationale
	    // and the answer came back within 800 ms, the app's system settings page is opened
	    // instead.
	    switch (requestCode) {
	        case CALLLOG_PERMISSION_REQUEST: {
	            if (allGranted(grantResults)) {
	                loadRecords(callType, true, false);
	            } else {
	                // 如果再次询问的复选框被禁用了就转交给设置页面
	                if (!shouldShowAllRationales(permissions)) {
	                    if (alwaysDeny) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
							getActivity().startActivityForResult(intent, SETTINGS_REQUEST);
	                    }
	                }
	            }
	            break;
	        }
	        case CALL_PERMISSION_REQUEST:{
	            if (allGranted(grantResults)) {

	            	callNumber();
	            } else {
	                // 如果再次询问的复选框被禁用了就转交给设置页面
	                if (!shouldShowAllRationales(permissions)) {
		                if (alwaysDeny) {

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
							getActivity().startActivityForResult(intent, CALL_SETTINGS_REQUEST);
						}
	                }
	            }
	        	break;
	        }
	        case WRITECALL_PERMISSION_REQUEST:{
	            if (allGranted(grantResults)) {

	            	deleteRecords(deleteTag);
	            } else {
	                // 如果再次询问的复选框被禁用了就转交给设置页面
	                if (!shouldShowAllRationales(permissions)) {
		                if (alwaysDeny) {

							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
							getActivity().startActivityForResult(intent, WRITECALL_SETTINGS_REQUEST);
						}
	                }
	            }
	        	break;}
	    }
	}

	/**
	 * An empty result array counts as granted, because the loop finds no denial.
	 */
	public final boolean allGranted(int[] grantResults) {
	    for (int result : grantResults)
	        if (result == PackageManager.PERMISSION_DENIED)
	            return false;
	    return true;
	}

	/**
	 * Returns false as soon as any permission has no rationale to show, which is how the system
	 * reports a "don't ask again" refusal.
	 */
	public final boolean shouldShowAllRationales(String[] strings) {
	    for (String s : strings)
	        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), s))
	            return false;
	    return true;
	}

	/**
	 * Caches a row's child views so getView can rebind a recycled row without searching its view
	 * tree again.
	 */
	public static class CallItemHolder {
		public RelativeLayout topLayout;
		public LinearLayout doLayout;
		public TextView nameText;
		public TextView numberText;
		public ImageView iconImage;
		public TextView timeText;
		public Button deleteButton;
		public Button blacklistButton;
		public ImageView blacklistFlag;
		public ImageView doImage;
		public Button addContactButton;
		public CheckBox checkBox;
	}

	/**
	 * One call log row as displayed; recordId is the provider _id used by deleteRecord, and the
	 * last three fields are UI state owned by the list.
	 */
	public class CallRecord {

		public String recordId;
		public String contactName;
		public String number;
		public int callKind;
		public String dateText;
		public String durationText;
		public boolean highlighted=false;
		public String detailText="";
		public boolean selected=false;
	}

	/**
	 * Resets the expanded, highlighted and selected state of every record in the given fragment;
	 * callers then call notifyDataSetChanged to redraw.
	 */
	public static void clearSelection(CallRecordFragment fragment) {
		int i;
		for (i = 0; i < fragment.records.size(); i++) {
			fragment.records.get(i).detailText = "";
			fragment.records.get(i).highlighted = false;
			fragment.records.get(i).selected = false;
		}
	}

	/**
	 * Dials the number stored on callLayout's tag by the last row selection. String.valueOf turns
	 * a missing tag into the text "null", which is non-empty. Without CALL_PHONE it requests the
	 * permission and returns, and the permission callback calls this method again.
	 */
	public final void callNumber() {
		try{
			String number= String.valueOf( callLayout.getTag() );
			if(number.length()>0){
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (checkPermissions(new String[] { Manifest.permission.CALL_PHONE }, false, CALL_PERMISSION_REQUEST, getString(R.string.call_phone_no)) == false)
						return;
				}
				ContactHelper.callNumber(number);
				setLayoutVisible(false, 0);
			}
		}catch(Exception ex){}
	}

	/**
	 * Refills records from the call log. type 1 keeps only missed calls, and the search box text,
	 * if any, filters by name or number. clearList false appends to the current list instead.
	 * prompt chooses how a missing READ_CALL_LOG is handled: true shows a message box offering to
	 * set the permission, false requests it directly. Both paths return without loading.
	 */
	public void loadRecords(int type, boolean clearList, boolean prompt) {
		// 先检查权限
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (hasCallLogPermission() == false) {
				if (prompt) {
					ContactHelper.showMessageBox(getActivity(),
							getString(R.string.MessageTitle),
							getString(R.string.read_callrecord_no_tishi),
							getString(R.string.setpermission), "取消",
							3, "",
							CALLLOG_PERMISSION_REQUEST);

					return;
				}

				if (checkPermissions(new String[] { Manifest.permission.READ_CALL_LOG },
						false, CALLLOG_PERMISSION_REQUEST, getString(R.string.read_callrecord_no_tishi))) {

				} else {

					return;
				}
			}
		}

		// callType is updated only after the permission check, so a refused load keeps the
		// previous tab type.
		callType = type;

		if (clearList) {
			records.clear();
		}

		String[] callColumns = {
				CallLog.Calls.NUMBER,
		 		CallLog.Calls.CACHED_NAME,
		 		CallLog.Calls.TYPE,
		 		CallLog.Calls.DATE,
		 		CallLog.Calls.DURATION,
		 		CallLog.Calls._ID
		};
		ContentResolver resolver;
		Cursor cursor = null;
		String where = "";
		String[] whereArgs = null;
		// Type 3 is the call log's missed-call type; the loop below checks the same value again.
		if (type == 1)
			where = "type=3";
		String searchString = searchText.getText().toString();
		if (searchString.length() > 0) {

			if (where.length() > 0)
				where += " and ";

			// 搜索文字作为参数传入，避免引号破坏查询语句
			String pattern = "%" + searchString + "%";
			where += "(name like ?";
			where += " or REPLACE(number,' ','') LIKE ?";
			where += " or REPLACE(number,'-','') LIKE ?";

			where += ")";
			// The same pattern is bound to all three placeholders. For example, searching "138"
			// gives "%138%", which also matches numbers stored with spaces or dashes between the
			// digits.
			whereArgs = new String[] { pattern, pattern, pattern };
		}

		if (where.length() == 0)
			where = null;

		try {
			resolver = getActivity().getContentResolver();
			cursor = resolver.query(CallLog.Calls.CONTENT_URI, callColumns, where, whereArgs, "date DESC");
			if (cursor != null) {
				// Six columns are requested; any other count is reported as unreadable call
				// records and nothing is loaded.
				if (cursor.getColumnCount() != 6) {
					emptyText.setText(getString(R.string.read_callrecord_no));
					emptyText.setVisibility(View.VISIBLE);
					cursor.close();
					return;
				}
				SimpleDateFormat curDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (cursor.moveToNext()) {
					if ((type == 1) && (cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)) != 3))
						continue;
					// Rows with no number are skipped entirely.
					if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))))
						continue;
					CallRecord li = new CallRecord();
					
					li.number = ContactHelper.stripCountryCode(cursor.getString(cursor
							.getColumnIndex(CallLog.Calls.NUMBER)));
					li.contactName = "" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					li.callKind = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));

					// A zero duration shows the "not connected" text. Otherwise the seconds are
					// split into minutes and seconds, e.g. 125 gives mMinute 2 and 5 seconds, and
					// 45 gives no minute part and 45 seconds.
					if (cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)) == 0)
						li.durationText = getString(R.string.weicall);
					else {
						long duration = cursor.getLong(cursor
								.getColumnIndex(CallLog.Calls.DURATION));
						long mMinute = duration / 60;
						if (mMinute > 0)
							duration = duration - mMinute * 60;
						li.durationText = getString(R.string.calltimelenght)
								+ ((mMinute > 0) ? (String.valueOf(mMinute) + getString(R.string.minutes)) : "")
								+ String.valueOf(duration) + getString(R.string.seconds);
					}
					li.recordId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
					long callTime = cursor.getLong(cursor
							.getColumnIndex(CallLog.Calls.DATE));
					java.util.Date callDate = new Date(callTime);
					li.dateText=ContactHelper.formatTime(curDateFormat.format(callDate));
					li.highlighted=false;
					li.detailText = "";
					li.selected = false;
					records.add(li);
				}
				cursor.close();
			}
		} catch (Exception e) {
			;
		} finally {
			// The cursor is closed here even after an exception; a second close after the normal
			// close has no effect.
			if (cursor != null) cursor.close();
		}
		// The empty text says "no missed calls" or "no calls" for the current tab when no search
		// is active, and "not found" otherwise. Without a search, the search bar is hidden when
		// there are four or fewer records.
		emptyText.setVisibility((records.size() > 0) ? View.GONE : View.VISIBLE);
		if (searchString.length() == 0) {
			emptyText.setText(getString(callType == 1 ? R.string.noweijie : R.string.notonghua));
			searchLayout.setVisibility((records.size() <= 4) ? View.GONE : View.VISIBLE);
		} else
			emptyText.setText(getString(R.string.nofind));
		adapter.notifyDataSetChanged();
	}

    //声音朗读
	public static void speak(CallRecordFragment fragment, String text, float rate) {
        // Speech is skipped when setting 36 is "0".
        if (fragment == null) throw new NullPointerException();
	    if (!SettingsStore.getSetting(36).equals("0"))
	        fragment.player.speak(text, rate);
    }

	/**
	 * Handles the edit bar. Cancel leaves edit mode, select-all and select-none set every record's
	 * flag, and delete removes all selected records; the delete branch returns early because
	 * deleteRecords reloads the list itself.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_layout:
			editMode=false;
 			setLayoutVisible(false, 1);
			break;
			
		case R.id.del_layout:
			

			deleteRecords("-1");
			
			return;
			
		case R.id.selall_layout:
			for (CallRecord record: records) record.selected = true;
			break;
		case R.id.noselall_layout:
			for (CallRecord record: records) record.selected = false;
			break;
		default:
			return;
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onDestroy() {
 		super.onDestroy();
 		// Removes any pending debounced search so it does not run on the destroyed fragment's
 		// views.
 		mHandler.removeCallbacks(mSearchRunnable);
 		records.clear();
        player.stopSpeaking();
		System.gc();
	}


}
