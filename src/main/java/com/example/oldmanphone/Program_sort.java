/*
 * Shows the entries of the programlist table in their stored order and lets the user reorder them,
 * then writes the new order back. onCreate reads rows by descending sort into items, keeping
 * contact rows only when PhoneUtil.queryContact finds them and app rows only when the package is
 * still installed. SortAdapter draws items and swaps neighbouring entries when an up or down arrow
 * is pressed, and every move enables the save button. saveSort then assigns sort values counting
 * down from the list size, so the next descending read gives the same order. While the save button
 * is enabled, the return button and the back key show a message box instead of leaving.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;
import app.calculator.PhoneUtil;

import java.util.ArrayList;

public class Program_sort extends Activity implements View.OnClickListener{
	/**
	 * Shared list: the adapter reads it by position, arrow clicks swap entries in place, and
	 * saveSort writes sort values in its current order.
	 */
	public ArrayList<SortItem> items = new ArrayList<SortItem>();
	public static class ItemHolder{		
		public ImageView icon;
		public TextView nameText;
		public TextView indexText;
		public ImageButton upButton;
		public ImageButton downButton;
		public RelativeLayout rowLayout;
	}
	public class SortItem{
		public String appName = "";
		public String packageName = "";
		/**
		 * Only filled for "istelnumber" rows, where it is the value passed to
		 * PhoneUtil.queryContact and, together with packageName, the key for the update in
		 * saveSort.
		 */
		public String versionCode = "";
		/**
		 * Null means getView loads the icon from the package manager; otherwise it holds a
		 * drawable resource id as a decimal string, which getView parses with Integer.valueOf.
		 */
		public String iconFile = null;
	}
	public SortAdapter sortAdapter;
	public Button saveButton;

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_program_sort);
		
		ImageButton returnBtn=(ImageButton)findViewById(R.id.returnbtn);
		returnBtn.setOnClickListener(this);
		
		saveButton=(Button)findViewById(R.id.savebtn);
		// The enabled state also serves as the unsaved-changes flag that checkUnsaved reads.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(this);
		
		DbHelper db = new DbHelper();
		items.clear();
		Cursor c = null;
		PackageInfo pkgInfo;
		PackageManager pkgManager = getPackageManager();
		// The table is created if missing. Fixed rows are listed only when checked='1'. The loop
		// reads from the cursor's current position without calling moveToFirst.
		c = db.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
				"select * from  programlist where fixed!='1' or (fixed='1' and checked='1') order by sort desc");
		while(c.isAfterLast() == false){
			SortItem newItem = new SortItem();
			newItem.packageName = c.getString(c.getColumnIndex("packageName"));
			newItem.appName = c.getString(c.getColumnIndex("appName"));

			// Contact rows get their display name from queryContact and the memberl icon; a null
			// lookup leaves the row out.
			if(newItem.packageName.equals("istelnumber")){
				newItem.versionCode = c.getString(c.getColumnIndex("versionCode"));
				String[] contact = PhoneUtil.queryContact(newItem.versionCode);
				if(contact != null){
					newItem.appName = contact[0];
					newItem.iconFile = String.valueOf(R.drawable.memberl);
					items.add(newItem);
				}
			}
			else if(c.getString(c.getColumnIndex("fixed")).equals("1") == true){
				// Fixed rows take PhoneUtil's icon id first and fall back to the stored
				// appIconfile.
				String iconId = PhoneUtil.getIconId(newItem.packageName);
				if(iconId == null) iconId = c.getString(c.getColumnIndex("appIconfile"));
				newItem.iconFile = iconId;
				items.add(newItem);
			}
			else{
				try{
					// Installed apps replace the stored name with their current label; iconFile
					// stays null, so getView fetches the icon from the package.
					pkgInfo = pkgManager.getPackageInfo(newItem.packageName, 0);
					newItem.appName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
					items.add(newItem);
				}
				catch (NameNotFoundException e) {
					// Package is no longer installed: leave it out of the list
				}
			}
			c.moveToNext();
		}
		c.close();
		c = null;

		sortAdapter = new SortAdapter();
		((ListView)findViewById(R.id.listView1)).setAdapter(sortAdapter);
	}
	
	public class SortAdapter extends BaseAdapter implements View.OnClickListener{
		public ApplicationInfo appInfo;
		public LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public PackageManager pkgManager = getPackageManager();
		public SortItem swapItem= new SortItem();
		/**
		 * Row drawn with the highlight colour; -1 means no row. It is set from the clicked arrow's
		 * tag and follows the moved entry.
		 */
		public int selectedIndex = -1;
		
		public int getCount(){
			return items.size();
		}

		public Object getItem(int position){
			return items.get(position);
		}

		public long getItemId(int position){
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent){

			ItemHolder holder;
			if(convertView == null){
				holder = new ItemHolder();
				convertView = mInflater.inflate(R.layout.programsort_item, null);
				
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.nameText = (TextView)convertView.findViewById(R.id.name);
				holder.indexText = (TextView)convertView.findViewById(R.id.indextext);
				holder.upButton = (ImageButton)convertView.findViewById(R.id.upbtn);
				holder.downButton = (ImageButton)convertView.findViewById(R.id.downbtn);
				holder.rowLayout = (RelativeLayout)convertView.findViewById(R.id.rowlayout);
				holder.upButton.setOnClickListener(this);
				holder.downButton.setOnClickListener(this);
				convertView.setTag(holder);
			}else{
				holder = (ItemHolder)convertView.getTag();
			}
			
			// The first row hides its up arrow and the last row hides its down arrow; a single row
			// hides both.
			holder.upButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			holder.downButton.setVisibility(
					position == (items.size() - 1) ? View.INVISIBLE : View.VISIBLE);
			holder.rowLayout.setBackgroundResource(position == selectedIndex ? R.color.FFFFCC : R.color.white);
			holder.indexText.setText(String.valueOf(position + 1));
			holder.nameText.setText(items.get(position).appName);
			// Views are recycled, so both arrows are tagged with the current position on every
			// bind; onClick uses the tag to find the row.
			holder.upButton.setTag(position);
			holder.downButton.setTag(position);
			if(items.get(position).iconFile == null){
				try {
					appInfo = pkgManager.getPackageInfo(items.get(position).packageName, 0).applicationInfo;
					holder.icon.setImageDrawable(appInfo.loadIcon(pkgManager));
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			
			}
			else holder.icon.setImageResource(Integer.valueOf(items.get(position).iconFile));
			return convertView;
		}

		public void onClick(View view){
			// Example: pressing up on index 3 swaps items 2 and 3, and selectedIndex becomes 2, so
			// the highlight stays on the moved entry.
			selectedIndex = Integer.parseInt(view.getTag().toString());
			switch(view.getId()){

			case R.id.upbtn:
			{
				// Guards against moving past the ends, though the hidden arrows already block
				// those positions.
				if(selectedIndex <= 0) return;
				swapItem = items.get(selectedIndex - 1);
				items.set(selectedIndex - 1, items.get(selectedIndex));
				items.set(selectedIndex, swapItem);
				selectedIndex--;
				
				break;
			}
			case R.id.downbtn:
			{
				if(selectedIndex == items.size() - 1) return;
				swapItem = items.get(selectedIndex + 1);
				items.set(selectedIndex + 1, items.get(selectedIndex));
				items.set(selectedIndex, swapItem);
				selectedIndex++;
				
				break;
			}
			default: return;
			}
			// Any move marks the order as unsaved and redraws every row, so indices and arrow
			// visibility are recomputed.
			saveButton.setEnabled(true);
			sortAdapter.notifyDataSetChanged();
			return;
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			// AppSettings.taskRunning is true while onClick runs; back is swallowed during that time.
			if(AppSettings.taskRunning) return true;
			// False means the unsaved-changes box was shown, so the key is consumed and the page
			// stays open.
			if(checkUnsaved() == false) return true;
		}
		return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		// Re-entrant clicks are ignored while this handler runs; the flag is cleared at the end.
		if(AppSettings.taskRunning) return;
        AppSettings.taskRunning=true;
		switch(v.getId())
		{
		case R.id.savebtn:
		{
			saveSort();
			break;
		}
		case R.id.returnbtn:
		{
			if(checkUnsaved() == true)
				finish();
			break;
		}
		default:break;
		}
        AppSettings.taskRunning=false;
	}
	/**
	 * Returns true when nothing is pending; otherwise it shows the save-changes box and returns
	 * false.
	 */
	public final boolean checkUnsaved(){
		boolean done = true;
		if(saveButton.isEnabled() == true){
			ContactHelper.showMessageBox(this,
					getString(R.string.MessageTitle),
					getString(R.string.savechange),
					"" + getString(R.string.button_yes),
					getString(R.string.button_nosave),
					0, "", 0);
			done = false;
		}
		return done;
	}
	public final void saveSort(){
		DbHelper db = new DbHelper();
		// sort counts down so that the top row gets the largest value. Example: with 3 items, the
		// rows get 3, 2 and 1, which "order by sort desc" reads back in the same order.
		int count = items.size();
		for(int i = 0; i < items.size(); i++){
			String sql;
			String sqlArr[];
			// Contact rows all share the "istelnumber" package name, so versionCode is needed to
			// update only the right one.
			if(items.get(i).packageName.equals("istelnumber")){
				sql = "update programlist set sort=" + count + " where packageName=? and versionCode=?";
				sqlArr = new String[]{items.get(i).packageName, items.get(i).versionCode};	
			}else{
				sql = "update programlist set sort=" + count + " where packageName=?";
				sqlArr = new String[]{items.get(i).packageName};	
			}	
			db.ensureOpen();
			// The create-if-missing runs before each update, so a missing table does not make the
			// update fail.
			DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
			DbHelper.db.execSQL(sql, sqlArr);
			count--;
		}
		db.checkOpen();
		db = null;
		saveButton.setEnabled(false);
        // Result code 1 is returned and the page closes after a save.
        setResult(1);
        finish();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){		
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 20000, result 20000 saves the order, 20001 closes without saving, and
		// other results are ignored.
		if(requestCode == 20000){
			if(resultCode == 20000){
				saveSort();
			}else if(resultCode == 20001){
				finish();
					
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		items.clear();
		System.gc();
	}
}
