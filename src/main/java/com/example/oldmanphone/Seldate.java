/*
 * Shows a grid of 34 consecutive days, starting four days before today, from which the user picks
 * one date to return to the calling activity. onCreate fills mDateList with one DateItem per day
 * and records in mSelOffset the index whose key equals the "date" extra. DateAdapter draws
 * mDateList, highlighting the cell at mSelOffset and showing the today marker on index 4. A tap
 * returns the tapped key under "datestring" with result code 1, while the close button and back
 * key finish without a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.LunarCalendar;

import java.util.ArrayList;
import java.util.Calendar;

public class Seldate extends Activity {
	/**
	 * One grid cell: szDate is the yyyy-MM-dd key that is matched against the caller's date and
	 * returned on a tap, szRili and szYinli are the two displayed lines, and today marks the
	 * current day.
	 */
	public class DateItem{
		public String szDate;
		public String szRili;
		public String szYinli;
		public boolean today;
	}
	public ArrayList<DateItem> mDateList =new ArrayList();
	public String		mSelectDate="";
	public DateAdapter  mAdapter;
	/**
	 * Index of the preselected day; it stays 4, the index of today, when no item matches the
	 * caller's date.
	 */
	public int          mSelOffset=4;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seldate);
		((ImageButton)findViewById(R.id.closebtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				overridePendingTransition(-1, -1);
			}
		});
		
		Bundle mBundle = this.getIntent().getExtras();
		if(mBundle!=null){
			// When extras exist they must carry "date", because mSelectDate.equals is called on it
			// in the loop below.
			mSelectDate   =mBundle.getString("date");
		}
		mDateList.clear();
		Calendar mCalendar=Calendar.getInstance();
		// Start four days back so that index 4 of the list is today, which the today flag below
		// relies on.
		mCalendar.add(Calendar.DAY_OF_MONTH, -4);
		
		for(int i=0;i<34;i++){
			LunarCalendar lunar= new LunarCalendar(mCalendar);
			
			DateItem item=new DateItem();
			
			String szYear  =String.valueOf(mCalendar.get(Calendar.YEAR));
			String szMonth =String.valueOf(mCalendar.get(Calendar.MONTH)+1);
			String szDay   =String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH));
			// Month and day are zero-padded to two digits, so 2024 with month index 2 and day 5
			// gives "2024-03-05"; the caller's date must use this same form to match.
			if(szYear.length()<4)szYear    ="20"+szYear;
			if(szMonth.length()<2)szMonth  ="0"+szMonth;
			if(szDay.length()<2)szDay  ="0"+szDay;
			item.szDate=szYear+"-"+szMonth+"-"+ szDay;
			item.szRili= szMonth+ this.getString(R.string.month)+szDay;
			// Only the first item gets the yinli prefix, since mDateList is empty only on the
			// first pass.
			item.szYinli=(mDateList.size()==0?this.getString(R.string.yinli):"")+lunar.toString();
            item.today  =(i==4);
			mDateList.add(item);
			if(mSelectDate.equals(item.szDate)){
				mSelOffset=mDateList.size()-1;
			}
			mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		GridView gView  =(GridView) findViewById(R.id.gridView1);
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent mIntent = new Intent();
				mIntent.putExtra("datestring",mDateList.get(position).szDate);
				Seldate.this.setResult(1, mIntent);
				finish();
				overridePendingTransition(-1, -1);				
			}
		});
		mAdapter=new DateAdapter();
		gView.setAdapter(mAdapter);
        // Scrolls four cells past the selected index, so the default offset of 4 scrolls to
        // position 8.
        gView.smoothScrollToPosition(mSelOffset+4);
		
		
	}
	public static class ViewHolder{
		public RelativeLayout		layout;
		public TextView            items[]=new TextView[2];
		public TextView            today;
	}
	public class DateAdapter extends BaseAdapter{
		public LayoutInflater mInflater;
		public DateAdapter(){
			mInflater=(LayoutInflater)Seldate.this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return mDateList.size();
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
			ViewHolder holder;
			View mView=convertView;
			// Text sizes are set only when a cell is inflated; recycled cells reuse the holder
			// stored in their tag and keep those sizes.
			if (mView==null) {
                mView =mInflater.inflate(R.layout.activity_seldate_item, parent,false);
                holder       =new ViewHolder();
                holder.layout=(RelativeLayout)mView.findViewById(R.id.backuplay);
				holder.items[0]     =(TextView)mView.findViewById(R.id.textView1);
				holder.items[1]     =(TextView)mView.findViewById(R.id.textView2);
				holder.today        =(TextView)mView.findViewById(R.id.textView3);
				
				holder.items[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-4));
				holder.items[1].setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-8));
				mView.setTag(holder );
			} else {
				holder = (ViewHolder) mView.getTag();
			}
			
			holder.items[0].setText(mDateList.get(position).szRili);
			// Both the highlighted and the plain background are set on every call, because a
			// recycled cell may still carry another position's highlight.
			holder.layout.setBackgroundResource(position!=mSelOffset
					?R.color.white
					: R.color.FFFFCC);
			holder.items[1].setText(mDateList.get(position).szYinli);
			holder.today.setVisibility(mDateList.get(position).today
									?View.VISIBLE
									:View.GONE);
			return mView;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
			overridePendingTransition(-1, -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

}
