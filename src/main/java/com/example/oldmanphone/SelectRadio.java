/*
 * Shows a single-choice list built from the caller's extras and returns the row the user taps.
 * onCreate attaches RadioAdapter first, then fills listItems from "itemlist", checks the row at
 * "index", sets the title and scrolls. It then invalidates the adapter so the filled list is
 * drawn. A tap returns the row's position and text with the result code given in "result", while
 * the return button and back key finish without a result.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectRadio extends Activity {
	public class Item{
		public String text;
		public Boolean checked=false;
	}
	public static class ViewHolder{
		public RadioButton radioButton;
	}
	public ArrayList<Item> listItems     =new ArrayList();
	public RadioAdapter adapter    =null;
	/**
	 * Result code sent back on a tap; it stays -1 when the activity starts without extras and
	 * becomes 0 if the extras lack "result".
	 */
	public int result=-1;
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectradio);
		((ImageButton)findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(-1, -1);
			}
		});
		TextView  titleview =(TextView)findViewById(R.id.titletext);
		ListView listView   =(ListView)findViewById(R.id.listView1);
		listView.setAdapter(adapter=new RadioAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent mIntent = new Intent();
				mIntent.putExtra("position", position);
				mIntent.putExtra("title", listItems.get(position).text);
				SelectRadio.this.setResult(SelectRadio.this.result, mIntent);
				finish();
				overridePendingTransition(-1, -1);
			}
		});
		listItems.clear();
		Bundle mBundle = this.getIntent().getExtras();
		if(mBundle!=null){
			result=mBundle.getInt("result");
           int firstIndex=mBundle.getInt("index", 0);
           String title  =mBundle.getString("title");
           if(!TextUtils.isEmpty(title))titleview.setText(title);
           // "itemlist" must be present whenever extras exist, because its length is read without
           // a null check.
           String itemlist[]=mBundle.getStringArray("itemlist");
           for(int i=0;i< itemlist.length;i++){
        	   Item mItem =new Item();
			mItem.text   = itemlist[i];
				// Only the row equal to firstIndex is checked, so an index below 0 or past the end
				// checks nothing.
				if(firstIndex>=0&& i==firstIndex){
					mItem.checked =true;
				}
				listItems.add(mItem);
			}  
		   // The list scrolls so the checked row sits up to three rows below the top: index 7 puts
		   // row 4 first, index 2 puts row 2 first, and index 0 needs no scroll.
		   if(firstIndex>0){
			   listView.setSelection((firstIndex>3?firstIndex-3:firstIndex));
		   }
			adapter.notifyDataSetInvalidated();
			
		}
	}

	public static void closeWithAnimation(SelectRadio activity) {
		activity.finish();
		activity.overridePendingTransition(-1, -1);
	}
	public class RadioAdapter extends BaseAdapter{
		public LayoutInflater mInflater;
		public RadioAdapter(){
			mInflater=(LayoutInflater)SelectRadio.this
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return listItems.size();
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
		 * There is one row layout, so any recycled view can be reused for any position.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View mView=convertView;
			if (mView==null) {
                mView =mInflater.inflate(R.layout.activity_dotisort_item1, parent,false);
                holder       =new ViewHolder();
				holder.radioButton=(RadioButton)mView.findViewById(R.id.radio1);
				mView.setTag(holder );

			} else {
				holder = (ViewHolder) mView.getTag();
			}
            holder.radioButton.setText(listItems.get(position).text);
			// Checked state is written both ways because a recycled row keeps the state of the row
			// it last showed.
			if(listItems.get(position).checked){
				holder.radioButton.setChecked(true);
			}
			else{
				holder.radioButton.setChecked(false);
			}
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

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
