/*
 * Lets the user pick a news category. onCreate builds the list and calls loadSorts, which requests
 * getnewssort from the app server and fills sorts with an "all news" entry (id "0") followed by
 * one entry per reply row. Tapping a row returns the category name in the "resultvalue" extra and
 * the numeric id as the result code, which is how News reads the choice. The return button and the
 * back key finish without setting a result.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Newssort extends Activity {

	public ProgressBar progressBar;
	public Button loadFailButton;
	
	public ServerRequest newsTask = null;
	public SortAdapter adapter = null;
	public ArrayList<SortItem> sorts = new ArrayList<Newssort.SortItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.activity_newssort);
		
		((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(-1, -1);
					}
				});
		loadFailButton = (Button) findViewById(R.id.noworknettext);
		loadFailButton.setVisibility(View.GONE);
		loadFailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is cleared before each load because loadSorts only appends.
				sorts.clear();
				loadSorts();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		ListView listView = (ListView) findViewById(R.id.listView1);
		adapter = new SortAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				Intent newintent = new Intent();
				// 保存返回数据
				newintent.putExtra("resultvalue", sorts.get(position).name);
				// The category id travels as the result code; Integer.parseInt throws if the
				// server sent a non-numeric id.
				setResult(Integer.parseInt(sorts.get(position).id), newintent);
				finish();
				overridePendingTransition(-1, -1);

			}
		});
		
		sorts.clear();
		loadSorts();
	}
	
	public final void loadSorts() {
		//检测网络
		if(ContactHelper.getNetworkType(null)<0){
			// Offline: show the failure button, whose click clears the list and tries again.
			loadFailButton.setText(getString(R.string.loadfail));
			loadFailButton.setVisibility(View.VISIBLE);
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
		loadFailButton.setVisibility(View.GONE);
		// Only the action parameter is sent.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("0-action", "getnewssort");
		newsTask = new ServerRequest(getString(R.string.app_url));
		newsTask.fetchListener = new ServerRequest.FetchListener() {
			@Override
			public void onSuccess(ArrayList<String[]> results, String resultText) {
				try {
					// Row 0 is the status row: anything but "Y" in column 0 shows column 1 as the
					// error; otherwise each later row gives an id in column 0 and a name in column
					// 1.
					if (results.size() > 0) {
						if (!results.get(0)[0].equals("Y")) {
							loadFailButton.setVisibility(View.VISIBLE);
							loadFailButton.setText(results.get(0)[1]);
						} else {						
							// The "all" entry with id "0" always goes first; News treats category
							// 0 as all news.
							SortItem all = new SortItem();
							all.id = "0";
							all.name = getString(R.string.allnewssort);
							sorts.add(all);
							for (int i = 1; i < results.size(); i++) {
								SortItem item = new SortItem();
								item.id = results.get(i)[0];
								item.name = results.get(i)[1];
								sorts.add(item);
							}
							adapter.notifyDataSetChanged();
						}
						
					}
				} catch (Exception e) {

				}
				// Runs after the swallowed catch too, so the progress bar is hidden whatever
				// happened while parsing.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(String error) {
				progressBar.setVisibility(View.GONE);
				loadFailButton.setText(getString(R.string.loadfail));
				loadFailButton.setVisibility(View.VISIBLE);
			}
		};
		newsTask.params = params;
		newsTask.execute("adhtml_oldmanphone.php");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Finishes with the same transition override as the return button and sets no result, so
		// News receives null data.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1, -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
	
	/**
	 * Caches the title view on each row view's tag.
	 */
	public static class SortHolder {
		public TextView title;
	}

	public class SortAdapter extends BaseAdapter {

		public LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return sorts.size();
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
		public int getItemViewType(int position) {
			// Every row uses one layout, so any recycled view can be reused for any position.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SortHolder holder;
			View view;
			if (convertView == null) {
				holder = new SortHolder();
				view = inflater.inflate(R.layout.activity_newssort_item1,parent, false);
				holder.title = (TextView) view.findViewById(R.id.textView1);
				// Text size is set only when a row is first inflated; recycled rows keep it.
				// AppSettings.getTextSize(-4) gives the value in dp.
				holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppSettings.getTextSize(-4));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (SortHolder) view.getTag();
			}
			
			holder.title.setText(sorts.get(position).name);
			
			return view;

		}

	}
	
	public class SortItem {
		
		/**
		 * Kept as text and parsed to an int only when the category is chosen.
		 */
		public String id;
		public String name;
	}
	
}
