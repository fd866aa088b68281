/*
 * Lists the numbers stored in the safety table, skipping blacklisted ones and showing each with
 * its contact name, and sends them all the safetysetting text by SMS when the button is pressed.
 * On API 23+ the list is built only once READ_CONTACTS is granted; a later grant recreates the
 * page. SMS results arrive through the static SmsReceiver.listener, which marks the matching
 * contact as failed or successful. When successes in the current round reach the number sent, the
 * page closes after 2 s. A failure re-enables the button so the failed numbers can be resent.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calculator.DbHelper;
import app.calculator.ContactHelper;
import app.calculator.SmsSender;

import java.util.ArrayList;

public class Safety extends Activity implements View.OnClickListener {
	public class Contact{
		public String name = "";
		public String phone = "";
		public int status = -1;//-1:未发送 0:发送失败 1：发送成功 2：发送中
	}
	public ArrayList<Contact> contacts = new ArrayList<Contact>();
	public DbHelper dbHelper = new DbHelper();
	public ListView contactList;
	public ContactAdapter contactAdapter;
	public Button safetyButton;
	/**
	 * Static counters for the current send round; onClick resets both, and the SMS listener
	 * compares them.
	 */
	public static int doneCount;
	public static int totalCount;
	public static void finishSafety(Safety safetyPage){
		safetyPage.finish();
		// Applies the same transition arguments as the back key after finishing.
		safetyPage.overridePendingTransition(-1,-1);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safety);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		ImageButton returnBtn = (ImageButton) findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSafety(Safety.this);
			}
		}
		);

		safetyButton = (Button) findViewById(R.id.safetybtn);
		safetyButton.setOnClickListener(this);
		
		contactList = (ListView)findViewById(R.id.listView1);
		contactAdapter = new ContactAdapter();
		contactList.setAdapter(contactAdapter);		
		// With permission missing on API 23+ it is requested and the list stays empty; a grant
		// builds the page again.
		boolean checkDone = true;
		
		if(Build.VERSION.SDK_INT >= 23){		
			String permissions[] = {Manifest.permission.READ_CONTACTS};
			ArrayList<String> reqPermissions = new ArrayList<String>();
			for(int i = 0; i < permissions.length; i++){
				if(checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED){
					reqPermissions.add(permissions[i]);
				}
			}
			checkDone = reqPermissions.size() == 0;
			if(checkDone == false)
				requestPermissions(reqPermissions.toArray(new String[0]), 1);
		}

		
		if(checkDone == true){
			String phoneFilter[] = {PhoneLookup.DISPLAY_NAME};
			contacts.clear();			
			Cursor c = dbHelper.query("create table if not exists safety(ID integer primary key,phoneNumber text)",
					"select phoneNumber from safety");
			while(c.isAfterLast() == false){
				String number = c.getString(c.getColumnIndex("phoneNumber"));
				if(ContactHelper.isBlacklisted(number) == true){
					c.moveToNext();
					continue;
				}
						
				// Each number variant from normalizeNumbers adds one "REPLACE(data1,' ','') =?"
				// term joined by " or ", so spaces in stored numbers do not block a match.
				// Example: two variants give two terms bound to the two array entries.
				String[] numArr = ContactHelper.normalizeNumbers(number);
				
				String selectSql = "";
				for(int i = 0; i < numArr.length; i++){
					if(selectSql.isEmpty() == false)
						selectSql = selectSql + " or ";
					selectSql =selectSql + " REPLACE(data1,' ','') =?"; 
				}
				Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, 
						phoneFilter, selectSql, numArr, null); 
				// A null cursor leaves the number out of the list.
				if(phoneCursor != null){
					Contact newContact;
					// If the column count differs from the one requested, the number is added with
					// an empty name. Otherwise it is added only when a contact matches, so numbers
					// with no contact are left out.
					if(phoneFilter.length != phoneCursor.getColumnCount()){
						newContact = new Contact();
						newContact.phone = number;
						newContact.name = "";
						contacts.add(newContact);
					}
					else if(phoneCursor.moveToNext()){
						newContact = new Contact();
						newContact.phone = number;
						newContact.name = phoneCursor.getString(phoneCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME)); 
						contacts.add(newContact);
					}
					phoneCursor.close();
				}
				c.moveToNext();
			}
			c.close();
			contactAdapter.notifyDataSetChanged();
		}
		
		SmsReceiver.listener = new SmsReceiver.SmsListener(){

			@Override
			public void onSmsResult(int result, String num) {
				// Only contacts not yet sent or still sending are considered, and the first one
				// with the same phone string is updated. Result 0 marks it failed and re-enables
				// the button; any other result counts a success.
				for(Contact c : contacts){
					if(c.status != -1 && c.status != 2)continue;
					if(c.phone.equals(num) == false)continue;
					if(result == 0){
						c.status = 0;
						safetyButton.setEnabled(true);
					}
					else {
						c.status = 1;
						doneCount++;
					}
					contactAdapter.notifyDataSetChanged();
					break;
				}

				// Checked after every result, including failures. Example: with 3 sent, the third
				// success closes the page after 2 s; a failure keeps doneCount below totalCount.
				if(doneCount >= totalCount)
					new Handler().postDelayed(
							new Runnable() {	
								@Override
								public void run() {
									finishSafety(Safety.this);					
						}							
				}, 2000);
			}
		};
	}
	public SmsSender sms = null;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
			overridePendingTransition(-1,-1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.safetybtn:{
				safetyButton.setEnabled(false);
				// Resends to every contact not yet successful, so earlier failures go back to
				// sending. totalCount covers only this round, and message ids start at 1 per round.
				if(sms == null) sms = new SmsSender(this);
				doneCount = 0;
				totalCount = 0;
				String info = getString(R.string.safetysetting);
				int smsId = 1;
				for(Contact contact : contacts){
					// Contacts already marked successful are skipped; all others are set to
					// sending and counted in totalCount.
					if(contact.status == 1) continue;
					totalCount++;
					contact.status = 2;
					// Message ids increase by 1 for each message sent in this round.
					sms.sendSms(contact.phone, info,smsId++);
				}
				contactAdapter.notifyDataSetChanged();
				break;
			}
			default: break;
		}		
		return;
		
	}

		
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The listener is static; clearing it stops results from reaching this destroyed page.
		SmsReceiver.listener = null;
		contacts.clear();
		dbHelper.checkOpen();
		sms = null;
	}
	public static class ContactHolder {
		public RelativeLayout backLayout;
		public TextView nameText;
		public TextView phoneText;
		public TextView markText;
	}
	
	public class ContactAdapter extends BaseAdapter {

		public int getCount() {
			return contacts.size();
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}
		public LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public Object getItem(int position) {
			// Returns the position itself rather than the contact.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, final ViewGroup parent) {
			ContactHolder holder;
			if(convertView == null){
				holder = new ContactHolder();
				convertView = mInflater.inflate(R.layout.activity_sositem, null);				
				holder.backLayout = (RelativeLayout) convertView.findViewById(R.id.backlayout);
				holder.nameText = (TextView) convertView.findViewById(R.id.nametext);
				holder.phoneText = (TextView) convertView.findViewById(R.id.phonenumber);
				holder.markText = (TextView) convertView.findViewById(R.id.mark);
				holder.backLayout.setBackgroundResource(R.color.transparent);
				convertView.setTag(holder);
			}
			else holder = (ContactHolder)convertView.getTag();

			holder.nameText.setText(contacts.get(position).name);
			// An empty name hides the name line.
			holder.nameText.setVisibility(contacts.get(position).name.equals("") == true ? View.GONE : View.VISIBLE);
			holder.phoneText.setText(contacts.get(position).phone);
			// Status 0 is shown in red as a failure, 1 as sent, 2 as sending; -1 clears the mark.
			if(contacts.get(position).status == 0){
				holder.markText.setText(getString(R.string.sendsafetyfail));
				holder.markText.setTextColor(getResources().getColor(R.color.red));
			}
			else if(contacts.get(position).status == 1){
				holder.markText.setText(getString(R.string.sendsafetyok));
				holder.markText.setTextColor(getResources().getColor(R.color.white));
			}
			else if(contacts.get(position).status == 2){
				holder.markText.setText(getString(R.string.sendsafetying));
				holder.markText.setTextColor(getResources().getColor(R.color.white));
			}
			else
				holder.markText.setText("");			
			return convertView;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which matches the single permission requested;
		// recreate runs onCreate again to fill the list.
		if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			recreate();
	}
}
