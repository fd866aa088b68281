/*
 * This activity runs an SOS flow. After the SMS and contacts permissions are in place on API 23
 * and above, it counts down the number shown in timerText, one step every 1.1 seconds, by posting
 * sosCallback to handler. At zero it reads stored numbers from the sos table and looks up display
 * names in the contacts provider to rebuild contacts. It then sends a text to each number through
 * SmsSender and marks each one as sending. SmsReceiver.listener is set in onCreate and cleared in
 * onDestroy; it moves each entry to success or failure as results arrive. Permission denials are
 * routed through onRequestPermissionsResult and onActivityResult with request codes 10 and 11.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.SmsSender;
import app.io.SettingsStore;

import java.util.ArrayList;

/**
 * Sos 活动：展示 SOS 计时、联系人发送状态并启动短信发送。
 */
public class Sos extends Activity {

	/**
	 * Shared by the countdown, which posts sosCallback here, and by setButtonState and onDestroy,
	 * which remove it to stop the countdown.
	 */
	public final Handler handler = new Handler();
	
	public TextView statusText;
	public TextView timerText;
	public Button mainButton;
	public ListView listView;
	public SosAdapter adapter;
	public Button setupButton;
	// 记录最近一次权限对话中的耗时，用于判断是否应跳转到系统设置。
	public long permissionTimer = 0L;
	
	/**
	 * Rebuilt on each countdown that reaches zero and has contacts permission. The adapter reads
	 * it by list position, and the SMS result listener searches it by phone number.
	 */
	public ArrayList<Contact> contacts = new ArrayList<Contact>();
	
	public class Contact{
		public String contactName = "";
		public String phoneNumber= "";
		
		//-1:unknow,0:fail,1:success，2:sending
		public int sendStatus = -1;
	}

	/** 为 SOS 联系人列表提供数据适配的内部适配器。 */
	public class SosAdapter extends BaseAdapter {

		public LayoutInflater inflater;
		/**
		 * 构造适配器并初始化 LayoutInflater。
		 */
		public SosAdapter()
		{
			// Uses the enclosing activity's system services, so the adapter must be built after
			// the activity is attached, as onCreate does.
			inflater = (LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
			);
		}
				@Override
		public int getCount()  {
			return contacts.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Contact, so callers must read contacts
			// directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates and caches the three TextViews only for a new row; recycled rows reuse the
			// holder stored in the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.activity_sositem,null);
				holder.nameText=(TextView) convertView.findViewById(R.id.nametext);
				holder.phoneText=(TextView) convertView.findViewById(R.id.phonenumber);
				holder.markText=(TextView) convertView.findViewById(R.id.mark);
				convertView.setTag(holder);

			}else
				holder = (ViewHolder)convertView.getTag();
					holder.nameText.setText(contacts.get(position).contactName);
					// The name is empty when the stored number matched no contact, so the name
					// line is hidden instead of left blank.
					holder.nameText.setVisibility(contacts.get(position).contactName.equals("")?View.GONE:View.VISIBLE);
					holder.phoneText.setText(contacts.get(position).phoneNumber);
					// Maps sendStatus to a label and color: 0 shows red failure, 1 green success
					// and 2 white sending. Any other value clears the text but leaves the previous
					// color.
					if(contacts.get(position).sendStatus == 0){
						holder.markText.setText(getString(R.string.sendsosfail));
						holder.markText.setTextColor(getResources().getColor(R.color.red));
						
					}
					else if(contacts.get(position).sendStatus == 1){
						holder.markText.setText(getString(R.string.sendsosok));
						holder.markText.setTextColor(getResources().getColor(R.color.green));

					}
					else if(contacts.get(position).sendStatus == 2){
						holder.markText.setText(getString(R.string.sendsosing));
						holder.markText.setTextColor(getResources().getColor(R.color.white));

					}
					else
						holder.markText.setText("");
				
		return convertView;
		}
		
	}
	
	public static class ViewHolder {		public TextView nameText ;
		public TextView phoneText;	
		public TextView markText;

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sos);
		
		statusText = (TextView)findViewById(R.id.textView1);
		timerText = (TextView)findViewById(R.id.timertext);
		mainButton = (Button)findViewById(R.id.button1);
		mainButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)	{
				// The tag stays null until setButtonState runs. The first click therefore stops
				// the countdown and tags the button, and any later click closes the activity.
				if(v.getTag() == null)
					setButtonState(0);
				else
					finish();
			}

		});
		setupButton = (Button) findViewById(R.id.sossetupbtn);
		setupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)	{
				// The countdown is stopped before opening the settings screen; result code 1 is
				// not handled in onActivityResult, so returning does not restart it.
				setButtonState(0);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(Sos.this, Sossetting.class);
				startActivityForResult(intent,1);
			}

		});
		listView = (ListView)findViewById(R.id.listView1);
		// Hidden until sending starts, when the list replaces the timer.
		listView.setVisibility(View.GONE);
		
		adapter = new SosAdapter();
		listView.setAdapter(adapter);
		// Android 6.0 及以上需要申请短信与联系人权限后才能执行发送。
		ensurePermissionsThenSend(true);
		
		// Only entries still unknown or sending are updated, and the loop stops at the first
		// match. Repeated numbers are therefore resolved one result at a time in list order. A
		// resultCode of 0 marks failure; any other value marks success.
		SmsReceiver.listener = new SmsReceiver.SmsListener()
		{
			@Override
			public void onSmsResult(int resultCode, 
					String phoneNumber)
			{
				for(int i=0; i<contacts.size(); i++)
				{
					if(contacts.get(i).sendStatus == -1
						||contacts.get(i).sendStatus == 2)
					  if(contacts.get(i).phoneNumber.equals(phoneNumber))
					  {
						if(resultCode == 0)
							contacts.get(i).sendStatus = 0;
						else
							contacts.get(i).sendStatus = 1;
							
						adapter.notifyDataSetChanged();
						break;
					  }
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending tick so it cannot touch views after destruction. Clearing the static
		// listener keeps later results from reaching this instance.
		handler.removeCallbacks(sosCallback);
		SmsReceiver.listener = null;
		
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Before this line permissionTimer holds the time the request started; after it, the
		// elapsed milliseconds.
		permissionTimer = System.currentTimeMillis() - permissionTimer;
		// 权限对话框很快返回且不再显示说明时，跳转到系统设置手动授权。
		boolean r = true;
		if(requestCode == 10)
		{
			for(int i = 0; i < grantResults.length; i++)
				if(grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					r = false;
					break;
				}
			// When nothing was denied, including an empty grantResults, the flow retries without
			// the guide dialog and so moves on to the next permission group or the countdown.
			if(r)
			{
				ensurePermissionsThenSend(false);
				return;
			}
			r = true;
			// For example, a denial returning after 500 ms, with no rationale for some permission,
			// opens the app's system settings with code 11. A denial after 2000 ms, or one where
			// every permission still has a rationale, closes the activity.
			for(int i = 0; i < permissions.length; i++)
				if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]) == false)
				{
					r = false;
					break;
				}
			if(!r)
			{
				if(permissionTimer <= 800)
				{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 11);
					return;
				}
			}
			finish();
		}
	}

	// 1.1 秒节拍驱动的计时器，到 0 时真正触发发送流程。
	public Runnable sosCallback = new Runnable()
	{
		public void run()
		{
			tickCountdown();
		}
	};

	public final void tickCountdown()
	{
		// Parses the visible text, so it must be an integer. For example, "5" becomes "4" and the
		// next tick is scheduled 1100 ms later; "1" becomes "0" and sending begins.
		int timerValue = Integer.valueOf(timerText.getText().toString());
		timerText.setText(String.valueOf(--timerValue));
		if(timerValue <= 0)
		{
			handler.removeCallbacks(sosCallback);

			boolean runDoWork = true;
			// Only checks without prompting. If READ_CONTACTS is missing, contacts is left
			// unchanged and not rebuilt.
			if(Build.VERSION.SDK_INT >= 23)
			  if(requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_CONTACTS},true,0,null)==false)
				  runDoWork = false;
			
			if(runDoWork)
			{
				String[] projection = new String[]
				{
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				};
				
				contacts.clear();
				
				//查询联系人
				DbHelper helper = new DbHelper();
				// The loop reads from the cursor's current position without moveToFirst, so it
				// relies on query returning a cursor already on its first row.
				Cursor cursor = helper.query(
					"create table if not exists sos(ID integer primary key,phoneNumber text)",
					"select phoneNumber from sos"
				);
				Cursor contactCursor;
				while(cursor.isAfterLast() == false)
				{
					String phoneNumber = cursor.getString(
						cursor.getColumnIndex("phoneNumber")
					);
					phoneNumber = ContactHelper.stripCountryCode(phoneNumber);
					if(ContactHelper.isBlacklisted(phoneNumber) == false)
					{
					  // Builds one clause per normalized variant, joined with "or", so each
					  // variant binds to its own placeholder. Three variants give three clauses
					  // and three arguments. Spaces are stripped from data1 before comparing.
					  String[] values = ContactHelper.normalizeNumbers(phoneNumber);
	                  String where = "";
					  for(int k = 0; k < values.length; k++)
					  {
						  if(!where.isEmpty())
							  where = where + " or ";
						  where = where + " REPLACE(data1,' ','') =?";
	                  }					  
					
					  contactCursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection,
						where,
						values,
						null
					  );
					  if (contactCursor != null)
					  {
						Contact item;
						// The projection has one column, so the else branch is the one normally
						// taken. A number is added only when some contact row matches, and with
						// that contact's name.
						if(1 != contactCursor.getColumnCount())
						{
							item = new Contact();
							item.phoneNumber = phoneNumber;
							item.contactName = "";
							
							contacts.add(item);
						}
						else if (contactCursor.moveToNext())
						{
	                      item = new Contact();
						  item.phoneNumber = phoneNumber;
						  item.contactName = contactCursor.getString(
							contactCursor.getColumnIndex(
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
							)
						  );
						  contacts.add(item);
						}
						contactCursor.close();
	                  }					
					}
					cursor.moveToNext();
				}
				cursor.close();
				helper.checkOpen();
			}
				
			// An empty list stops the countdown, opens the SOS settings screen and shows a message
			// saying no SOS contact exists.
			if(contacts.size() == 0)
			{
				setButtonState(0);
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(Sos.this, Sossetting.class);
				startActivityForResult(intent,1);
				ContactHelper.showMessageBox(
					Sos.this,
					getString(R.string.MessageTitle),
					getString(R.string.nososcontact),
					"",
					"",
					1,
					"",
					0
				);
			} 
			else
			{
				setButtonState(1);
				listView.setVisibility(View.VISIBLE);
				timerText.setVisibility(View.INVISIBLE);
				setupButton.setVisibility(View.INVISIBLE);
				statusText.setText(getString(R.string.sosing));
				
                // An empty stored value falls back to the built-in sostext string.
                String sosText = SettingsStore.getSetting(8);
                if(sosText.length() == 0)
                    sosText = getString(R.string.sostext);

				SmsSender sender = new SmsSender(Sos.this);
				// Each message gets its own id, counting up from 1 in list order.
				int id = 1;
				for(Contact item : contacts)
				{
					//发送sos短信
					item.sendStatus = 2;
					sender.sendSms(item.phoneNumber, sosText, id++);
				}
				adapter.notifyDataSetChanged();
				statusText.setText(getString(R.string.sendsoslist));
				mainButton.setText("   " + getString(R.string.button_close) + "   ");
		
			}
		}
		else
			handler.postDelayed(sosCallback, 1100);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean requestPermissionsIfNeeded(String[] permissions, boolean shouldStopWithoutRequest, int requestCode, final String tishiText){
		ArrayList<String> ar = new ArrayList<String>();
		for(String permission : permissions){
			if(this.checkSelfPermission(permission) !=  PackageManager.PERMISSION_GRANTED)
				ar.add(permission);
		}
		if(ar.size()==0)
			return true;

		if (shouldStopWithoutRequest)
			return false;

		String[] needRequest = new String[ar.size()];
		ar.toArray(needRequest);
		permissionTimer = System.currentTimeMillis();
		requestPermissions(needRequest,requestCode);
			
		if(tishiText!=null){
			// This local handler shadows the field, so onDestroy does not cancel the delayed
			// Tishibox launch.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{//使用匿名类进行回调            
				public void run()   {             
					Intent intent = new Intent(Sos.this,Tishibox.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("tishitext",tishiText);
					startActivity(intent);
				}        
			},300);//延迟 300ms 
		}
		return false;
	}

	/**
	 * Both calls pass true for shouldStopWithoutRequest, so this only checks and never prompts.
	 * Below API 23 it always returns true.
	 */
	public final boolean hasSmsAndContactPermissions() {
		if(Build.VERSION.SDK_INT >= 23){
			if(requestPermissionsIfNeeded(
					new String[]{Manifest.permission.READ_SMS,
							Manifest.permission.RECEIVE_SMS,
							Manifest.permission.SEND_SMS},
					true,
					10,
					null)==false)
				return false;
			
			if(requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_CONTACTS},true,10,null)==false)
				return false;
		}
		return true;
	}

	public final void ensurePermissionsThenSend(boolean showDialogIfNeeded) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!hasSmsAndContactPermissions()) {
				// The guide dialog is shown only on the first pass. Its last argument, 10, matches
				// a request code that onActivityResult handles.
				if (showDialogIfNeeded) {
					// 首次进入时展示授权引导。
					ContactHelper.showMessageBox(
							this,
							getString(R.string.MessageTitle),
							getString(R.string.sos_no_tishi),
							getString(R.string.setpermission),
							"取消",
							3,
							"",
							10);
					return;
				} else {
					// 允许系统弹出权限框，但不阻塞主线程，等待回调。
					if (!requestPermissionsIfNeeded(
							new String[]{Manifest.permission.READ_SMS,
									Manifest.permission.RECEIVE_SMS,
									Manifest.permission.SEND_SMS},
							false,
							10,
							getString(R.string.sos_no_tishi)))
						return;
					if (!requestPermissionsIfNeeded(
							new String[]{Manifest.permission.READ_CONTACTS},
							false,
							10,
							getString(R.string.sos_no_tishi)))
						return;
				}
			}
		}

		// Reached only when all permissions are held. The first tick decrements the timer at once.
		tickCountdown();
	}

	/**
	 * 根据状态更新按钮与提示文字。
	 */
	public final void setButtonState(int sosState){
		// State 0 stops the countdown and state 1 shows sending; other values change nothing. Both
		// set a non-null tag, so the next main-button click closes the activity.
		switch (sosState) {
		case 0:  //stop
			handler.removeCallbacks(sosCallback);
			statusText.setText(getString(R.string.stopsos));
			mainButton.setText("   " + getString(R.string.button_close) + "   ");
			mainButton.setTag("1");    //标志



			break;			
		case 1:  //sending
			statusText.setText(getString(R.string.sosing));
			mainButton.setText(getString(R.string.cancelsos));
			mainButton.setTag("2");   //标志

			
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 10 retries the request with system dialogs. Returning from settings,
		// code 11, restarts the countdown once permissions are held. Any other outcome closes the
		// activity.
		if(requestCode==10 || requestCode==11){
			//返回的resultCode是setResult设置的
			if(resultCode==10)
				ensurePermissionsThenSend(false);
			else if(requestCode==11 && hasSmsAndContactPermissions())
				tickCountdown();
			else
				finish();
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}

}
