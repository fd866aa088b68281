/*
 * Shows a paged news list fetched from the app server. onCreate wires the buttons and list, then
 * loadNews(0,0,0) requests the newest items of all categories; a successful reply is parsed into
 * NewsItem rows that NewsAdapter draws as image-and-text or text-only rows. The footer button
 * requests older items using minNewsId, and the menu button opens Newssort, whose chosen category
 * id comes back as the result code so onActivityResult can clear the list and reload. sortId,
 * minNewsId, maxNewsId and loadType are static, so they are shared by every News instance and
 * outlive the activity.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.calculator.ContactHelper;
import app.calculator.ImageLoader;
import app.calculator.NewsImageListener;
import app.calculator.ServerRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class News extends Activity {

	public TextView titleView;
	public Button loadFailButton;
	public ProgressBar progressBar;
	public ListView listView;
	public Button loadMoreButton;
	public NewsAdapter adapter;

	/**
	 * Replaced with a new request on each loadNews call; the previous request is not cancelled
	 * here.
	 */
	public ServerRequest newsTask = null;
	public ArrayList<NewsItem> items = new ArrayList<News.NewsItem>();

	/**
	 * Empty until onCreate sets it to the newsimage folder under the app's files directory; each
	 * ImageLoader in the adapter is given it.
	 */
	public String imageCacheDir = "";
	public ImageLoader imageLoader;
	// 当前显示的新闻类别（为0则为全部新闻，其它类别为相应的类别id）
	public static int sortId = 0;
	// 最后加载的新闻id
	public static int minNewsId = 0;
	// 最新一条新闻
	public static int maxNewsId = 0;
	//加载方式，0（加载最新）、1（加载更早）
	public static int loadType=0;

	// 加载新闻
	public final void loadNews(int catid, int vid, int gettype) {

		// The category and load type are saved first so the retry button can repeat this request
		// even when the network check below returns early.
		sortId = catid;
		loadType = gettype;
		
		// 检测网络
		if (ContactHelper.getNetworkType(this) < 0) {
			// With no network, an empty list shows the full-screen failure button; otherwise the
			// footer shows a connection error and its tag goes back to "0" so it can be tapped
			// again.
			if (items.size() == 0) {// 没数据才显示“加载失败”
				loadFailButton.setText(getString(R.string.loadfail));
				loadFailButton.setVisibility(View.VISIBLE);
			} else{
				loadMoreButton.setText(getString(R.string.connectionErr));
				loadMoreButton.setTag("0");
			}
			return;
		}

		// The progress bar is shown and both buttons hidden while the request runs; the callbacks
		// restore them.
		progressBar.setVisibility(View.VISIBLE);
		loadFailButton.setVisibility(View.GONE);
		loadMoreButton.setVisibility(View.GONE);
		
		// LinkedHashMap keeps the parameters in insertion order. vid is 0 for a fresh load and
		// minNewsId when asking for older items; gettype 0 is sent as "new" and any other value as
		// "old".
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("0-action", "getnewslist");
		params.put("0-vid", String.valueOf(vid));
		params.put("0-sid", String.valueOf(sortId));
		params.put("0-gettype", gettype==0?"new":"old");
		
		newsTask = new ServerRequest(getString(R.string.app_url));
		newsTask.fetchListener = new ServerRequest.FetchListener() {
			@Override
			public void onSuccess(ArrayList<String[]> results, String resultText) {
				
				try {
					// Row 0 is a status row: anything but "Y" in column 0 shows column 1 as the
					// error text. Rows from index 1 on are news items.
					if(results.size()>0){
						if(!results.get(0)[0].equals("Y")){
							loadFailButton.setVisibility(View.VISIBLE);
							loadFailButton.setText(results.get(0)[1]);
						}
						else{
							for (int i =results.size()-1; i > 0 ; i--) {
								NewsItem item = new NewsItem();
								item.itemType = 1;
								// An empty column 4 (the image file name) makes the row text-only,
								// type 2; otherwise type 1 loads that image from uploadfile/s/.
								if(results.get(i)[4].equals(""))
									item.itemType = 2;	
								item.fields = results.get(i);
								// Items newer than the current first item go to the front, others
								// to the end. Example: items [10,9] and a reply with rows 12 then
								// 11 is walked backwards: 11 > 10 is inserted at the front, then
								// 12 > 11 at the front, giving [12,11,10,9].
								if(items.size()==0 || Integer.parseInt(item.fields[0])<=Integer.parseInt(items.get(0).fields[0])){
									items.add(item);
								}
								else{
									items.add(0,item);
								}
								// maxNewsId and minNewsId track the id range loaded so far;
								// minNewsId 0 means unset, so the first parsed id always sets it.
								if(Integer.parseInt(item.fields[0])>maxNewsId){
									maxNewsId = Integer.parseInt(item.fields[0]);
								}
								if(Integer.parseInt(item.fields[0])<minNewsId||minNewsId==0){
									minNewsId = Integer.parseInt(item.fields[0]);
								}								
							}
							adapter.notifyDataSetChanged();	
							// Tag "0" lets the footer button request older items; tag "1" makes
							// its click handler ignore taps, which is used once the server reports
							// no more.
							if(results.get(0)[1].equals("ok")){
								loadMoreButton.setText(getString(R.string.loadmore));
								loadMoreButton.setTag("0");
							}
							else{
								loadMoreButton.setText(getString(R.string.nomore));
								loadMoreButton.setTag("1");
							}
							loadMoreButton.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {

				}
				// Parse errors are swallowed above, so this still runs and hides the progress bar
				// after any success callback.
				progressBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onFailure(String error) {
				progressBar.setVisibility(View.GONE);	
				// Same split as the offline case: an empty list shows the failure button,
				// otherwise the footer offers a retry with tag "0".
				if (items.size() == 0) {
					loadFailButton.setText(getString(R.string.loadfail));
					loadFailButton.setVisibility(View.VISIBLE);
					loadMoreButton.setVisibility(View.GONE);
				}
				else{
					loadMoreButton.setText(getString(R.string.connectionErr));
					loadMoreButton.setTag("0");
					loadMoreButton.setVisibility(View.VISIBLE);
				}
			}
		};
		// Parameters are attached before execute starts the request for the named script.
		newsTask.params = params;
		newsTask.execute("adhtml_oldmanphone.php");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Newssort sets no result when closed by its return button or back key, so data is
			// null and the current list is left as it is.
			if (data == null) {
				return;
			}
			// Request code 1 matches the menu button; Newssort puts the category name in
			// "resultvalue" and the category id in resultCode.
			if(requestCode ==1){
				//获取字符串数据
				String result = data.getStringExtra("resultvalue").toString();
				titleView.setText(result);
				//清空并重新加载
				items.clear();
				loadMoreButton.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				minNewsId = 0;
				maxNewsId = 0;
				loadNews(resultCode,0,0);
			}
		} catch (Exception ex) {

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_news);

		((ImageButton) findViewById(R.id.returnbtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((ImageButton) findViewById(R.id.menubtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sortIntent = new Intent(News.this, Newssort.class);
				sortIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivityForResult(sortIntent,1);
			}
		});

		titleView = (TextView) findViewById(R.id.navigationTitle);
		loadFailButton = (Button) findViewById(R.id.noworknettext);
		loadFailButton.setVisibility(View.GONE);
		loadFailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the last request with the saved category, id boundary and load type.
				loadNews(sortId,minNewsId,loadType);
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.GONE);
		// The id bounds are static and may still hold values from an earlier News instance, so
		// they are reset before the first load.
		items.clear();
		minNewsId = 0;
		maxNewsId = 0;
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				
				// Type 3 (ad) rows ignore taps; others open the in-app Web activity, using column
				// 0 as the article id for the server page unless column 6 supplies its own URL.
				if(items.get(position).itemType==3) {
					return;
				}
				else{
					//内置浏览器打开
					String url = getString(R.string.app_url)+"APP/apphtml.php?action=showhtml&vid="+items.get(position).fields[0]+"&fontsize=25";
					if(!items.get(position).fields[6].isEmpty())
						url = items.get(position).fields[6];
					Intent intent = new Intent();  
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("url", url);                           
					intent.setClass(News.this, Web.class);                   
					startActivity(intent);
				}
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footer = inflater.inflate(R.layout.activity_newsfooter, listView,false);
		listView.addFooterView(footer);
		loadMoreButton = (Button) footer.findViewById(R.id.button1);
		loadMoreButton.setVisibility(View.GONE);
		// The footer starts hidden with tag "1", so taps are ignored until a successful load sets
		// the tag to "0".
		loadMoreButton.setTag("1");
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag "1" is set before loading so repeated taps cannot start a second request
				// while one is running.
				if(v.getTag().toString().equals("1")) return;
				((Button)v).setText(getString(R.string.loading));
				v.setTag("1");
				loadNews(sortId,minNewsId,1);
			}
		});
		
		//设置缓存目录
		imageCacheDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/newsimage";
		
		//加载新闻
		loadNews(0,0,0);

		// loadNews above only touches adapter inside its request callbacks.
		adapter = new NewsAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onResume() {
		// Sends the ACTION_ADoff broadcast each time this screen comes to the foreground.
		Intent i = new Intent("com.example.oldmanphone.ACTION_ADoff");
		sendBroadcast(i);
		super.onResume();
	}

	// 新闻条目
	public class NewsItem {

		/**
		 * One reply row: column 0 is the numeric id, 1 the title, 4 the image file name, 5 the
		 * text shown below the title and 6 an optional external URL. itemType picks the row
		 * layout: 1 image and text, 2 text only, 3 ad.
		 */
		public String[] fields;
		public int itemType = 1;
	}

	/**
	 * Tag for type 0 rows, used when an entry in items is null.
	 */
	public class NullHolder {
	}

	public class TextHolder {
		public TextView title;
		public TextView content;
	}

	public class AdHolder {
		public ViewGroup container;
		public TextView markText;
	}

	public class ImageTextHolder {
		public TextView title;
		public ImageView image;
		public ProgressBar progressBar;
		public TextView content;
	}

	public class NewsAdapter extends BaseAdapter {

		public LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		public AdHolder adHolder = null;
		
		@Override
		public int getItemViewType(int position) {
			// Returns the item's own itemType, or 0 for a null entry; values must stay within 0 to
			// 3 because getViewTypeCount reports 4.
			if(items.get(position)==null){
				return 0;
			}
			else
				return items.get(position).itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the NewsItem; the click handler reads items
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			View view = convertView;
			try {
				int type = getItemViewType(position);
				ImageTextHolder holder1 = null;
				TextHolder holder2 = null;
				NullHolder holder0 = null;
				// A holder is built only for a fresh view; a recycled view already carries the
				// holder for its type, since ListView reuses views only within the same view type.
				if (convertView == null) {

					if (type==0) {
						holder0 = new NullHolder();
						view = inflater.inflate(R.layout.activity_null, parent,false);
						view.setTag(holder0);
						
					} else if (type==1) {
						holder1 = new ImageTextHolder();
						view = inflater.inflate(R.layout.activity_news_item1,parent, false);
						holder1.title = (TextView) view.findViewById(R.id.title);
						holder1.image = (ImageView) view.findViewById(R.id.imageView1);
						holder1.content = (TextView) view.findViewById(R.id.content);
						holder1.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
						view.setTag(holder1);
					} else if (type==2) {

						holder2 = new TextHolder();
						view = inflater.inflate(R.layout.activity_news_item2,parent, false);
						holder2.title = (TextView) view.findViewById(R.id.title);
						holder2.content = (TextView) view.findViewById(R.id.content);
						view.setTag(holder2);
						
					} else if (type==3) {

						adHolder = new AdHolder();
						view = inflater.inflate(R.layout.activity_ad_item,parent, false);
						adHolder.container = (ViewGroup) view.findViewById(R.id.container);
						adHolder.markText = (TextView) view.findViewById(R.id.marktext);			
						// Ad rows start with both the container and the mark text hidden.
						adHolder.container.setVisibility(View.GONE);
						adHolder.markText.setVisibility(View.GONE);
						view.setTag(adHolder);
								
				    }

				} else {
					
					if (type==0) {
						holder0=(NullHolder)view.getTag();
					} else if (type==1) {
						holder1=(ImageTextHolder)view.getTag();
					} else if (type==2) {
						holder2=(TextHolder)view.getTag();
					} else if (type==3) {
						adHolder=(AdHolder)view.getTag();
					}				
				}

				// Only types 1 and 2 are bound with data; type 0 and type 3 rows stay as inflated.
				if (type==1) {
					holder1.title.setText(items.get(position).fields[1]);
					holder1.content.setText(items.get(position).fields[5]);
					String imageUrl = getString(R.string.app_url)+"uploadfile/s/"+items.get(position).fields[4];
					// A new ImageLoader is created and started on every bind of a type 1 row, with
					// the cache directory and a NewsImageListener holding this row's image view
					// and progress bar.
					imageLoader = new ImageLoader(holder1.image,imageCacheDir,false);
					imageLoader.listener = new NewsImageListener(News.this,holder1.image,holder1.progressBar);							
					imageLoader.execute(imageUrl);	
				} else if (type==2) {
					holder2.title.setText(items.get(position).fields[1]);
					holder2.content.setText(items.get(position).fields[5]);
				} 

			} catch (Exception ex) {

			}

			// Any exception while binding is swallowed, and the view is returned as far as it was
			// built.
			return view;
		}

	}
}
