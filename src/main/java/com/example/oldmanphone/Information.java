/*
 * Shows stored notices from the information table newest first, 50 at a time, and appends the next
 * page when scrolling stops at the end of the list. The items list is shared by the activity and
 * InfoAdapter. loadItems appends to it, the adapter renders it by position, and a row delete or
 * the clear button shrinks it before reloading. Every database call passes the same create-table
 * statement first, so each path also works when the table does not exist yet. Opening the screen
 * sets readyet to 0 on all rows and resets AppSettings.unreadInfo, but only after the first page
 * is loaded, so that page still shows its unread markers.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;

import java.util.ArrayList;

public class Information extends Activity {
    public InfoAdapter adapter;
    public TextView emptyText;
    public Button clearButton;
    /**
     * Loaded rows in descending ID order. The last entry's id is the paging cursor for loadItems,
     * and list positions are the positions stored in row view tags.
     */
    public ArrayList<Item> items = new ArrayList<>();
    /**
     * Only decides whether the row checkboxes are shown when views are bound.
     */
    public boolean deleteMode = false;
    public ListView listView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_information);
        
        ImageButton returnBtn = (ImageButton) findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1) {
                close(Information.this);
            }
        });
        clearButton = (Button) findViewById(R.id.clearbtn);
        clearButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View p1) {
                    try {
                        DbHelper db = new DbHelper();
                        // Deletes every row in the table, not only the loaded ones, and the unread
                        // counter is zeroed to match.
                        db.query("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)", "delete from information");
                        db.checkOpen();
                        AppSettings.unreadInfo = 0;
                        // The in-memory list is cleared to match the emptied table; reloading
                        // then shows noinfo and hides this button.
                        items.clear();
                        loadItems();
                    } catch (Exception e) {}
                }
            });
        emptyText = (TextView) findViewById(R.id.noinfo);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Idle with the last row visible means the end was reached, so another
                        // page is requested; e.g. with 50 items, a last visible position of 49
                        // triggers it.
                        if (listView.getLastVisiblePosition() >= items.size() - 1) {
                            loadItems();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

		// Starts from an empty list, so the first loadItems query has no id filter and fetches the
		// newest 50 rows.
		items.clear();
        adapter = new InfoAdapter();
        listView.setAdapter(adapter);
        // loadItems uses emptyText, clearButton and adapter, so it can only run after all three
        // are assigned above.
        loadItems();
        DbHelper db = new DbHelper();
        db.query("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)", "update information set readyet=0");
        db.checkOpen();
        AppSettings.unreadInfo = 0;
    }
    /**
     * finish comes before overridePendingTransition so the given transition applies to this
     * activity closing; the return button and the back key both use it.
     */
    public static void close(Information ac) {
        ac.finish();
        ac.overridePendingTransition(-1, -1);
    }
   
	/**
	 * Back is routed through close to get the same exit transition, and returning true stops the
	 * default back handling; other keys fall through.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                close(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	// Loads the next page of up to 50 entries older than the last one shown
	public final void loadItems() {
        Item item;
        DbHelper db = new DbHelper();
        // With items empty the where clause is left out; otherwise a last id of 71, for example,
        // gives "where id<71 order by id desc", which appends rows 70, 69 and so on, up to 50 of
        // them.
        Cursor cur = db.query("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)", "select infotype,title,time,txt,readyet,ID from information " + (items.size() > 0 ? (" where id<" + items.get(items.size() - 1).id): "") + " order by id desc limit 0,50");
        // The loop reads from the cursor's current row without moving to the first one, and a
        // query with no rows adds nothing.
        while (!cur.isAfterLast()) {
            item = new Item();
			item.type = cur.getInt(0);
            item.title = cur.getString(1);
            // The time is formatted once here, so getView shows the stored display string.
            item.time = ContactHelper.formatTime(cur.getString(2));
            item.content = cur.getString(3);
            // readyet is read as text; getView treats the row as unread only when it is exactly
            // "1".
            item.unread = cur.getString(4);
            item.id = cur.getInt(5);
            items.add(item);
            cur.moveToNext();
        }
        cur.close();
        db.checkOpen();

        // Exactly one of the noinfo text and the clear button is visible, because the button takes
        // the inverse of the text's visibility.
        emptyText.setVisibility(items.size() > 0 ? View.GONE: View.VISIBLE);
        clearButton.setVisibility(emptyText.getVisibility() == View.VISIBLE ? View.GONE: View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

	/**
	 * Binds items to rows and handles delete and checkbox clicks for every row through this single
	 * listener. The clicked row is found by the position kept in the view's tag.
	 */
	public class InfoAdapter extends BaseAdapter implements View.OnClickListener {
        public LayoutInflater inflater;

        public InfoAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Item, so callers index items themselves.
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
        @Override
        public int getItemViewType(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            View view;
            // Inflation, view lookup and listener setup happen only for a new view; recycled views
            // bring their holder along in the tag.
            if (convertView == null) {
                holder = new ItemHolder();
                view = inflater.inflate(R.layout.activity_information_item, parent, false);
                holder.titleText = (TextView) view.findViewById(R.id.titletext);
                holder.bodyText = (TextView) view.findViewById(R.id.textView1);
                holder.countText = (TextView) view.findViewById(R.id.counttext);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                holder.deleteButton = (TextView) view.findViewById(R.id.delbtn);
                holder.dateText = (TextView) view.findViewById(R.id.datetext);
                holder.deleteButton.setOnClickListener(this);
                holder.checkBox.setOnClickListener(this);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemHolder) view.getTag();
			}
            // Types 1 to 3 take their titles from string resources. Type 2 appends a resource
            // string to the stored text, and type 3 shows a fixed text instead. Type 4 renders the
            // stored text as HTML, and any other type shows the stored title and text as they are.
            int type = items.get(position).type;
            if (type == 1) {
                holder.titleText.setText(getString(R.string.AutoRejectcall));
                holder.bodyText.setText(items.get(position).content);
            }else if (type == 2) {
                holder.titleText.setText(getString(R.string.locationtitle));
                holder.bodyText.setText(items.get(position).content + getString(R.string.locationfeifa));
            }else if (type == 3) {
                holder.titleText.setText(getString(R.string.callscan));
                holder.bodyText.setText(getString(R.string.read_Permissions_no));
			}
            else if (type == 4) {
                holder.titleText.setText(items.get(position).title);
                holder.bodyText.setText(Html.fromHtml(items.get(position).content));
            }else 
			{
                holder.titleText.setText(items.get(position).title);
                holder.bodyText.setText(items.get(position).content);
            }
            holder.dateText.setText(items.get(position).time);
            holder.countText.setVisibility(items.get(position).unread.equals("1") ? View.VISIBLE: View.GONE);
            holder.checkBox.setVisibility(deleteMode ? View.VISIBLE: View.GONE);
            // The checked state comes from the Item, not the recycled view, so a tick on one row
            // does not appear on another row that reuses the view.
            holder.checkBox.setChecked(items.get(position).checked);
            // Tags are set again on every bind because a recycled view now stands for a different
            // position.
            holder.deleteButton.setTag(position);
            holder.checkBox.setTag(position);
            return view;
        }

        @Override
        public void onClick(View view) {
            // The tag is the row position set in getView, e.g. 3 for the fourth row.
            int index = Integer.parseInt(view.getTag().toString());
            switch (view.getId()) {
                case R.id.delbtn:
                    DbHelper db = new DbHelper();
                    String[] args = {String.valueOf(items.get(index).id)};
                    // ensureOpen comes before the shared DbHelper.db is used directly and
                    // checkOpen comes afterwards; the ID is bound as an argument, not spliced into
                    // the SQL.
                    db.ensureOpen();
                    DbHelper.db.execSQL("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)");
                    DbHelper.db.execSQL("delete from information where ID=?", args);
                    db.checkOpen();
                    // Removing from the list first moves the paging cursor to the new last entry;
                    // loadItems then appends the next page older than it and refreshes the view.
                    items.remove(index);
                    loadItems();
                    break;
                case R.id.checkBox1:
                    // Stored on the Item so the state survives view recycling.
                    items.get(index).checked = ((CheckBox) view).isChecked();
                    break;
            }
        }
    }

	/**
	 * Caches a row's child views in the row's tag so binding skips findViewById.
	 */
	public static class ItemHolder {
        public TextView titleText, bodyText, countText, deleteButton, dateText;
        public CheckBox checkBox;
    }

	/**
	 * One notice row. unread holds readyet as text, and checked is view state only that is never
	 * written to the table.
	 */
	public class Item {
        public int type;
		public String title = "", time = "", content = "", unread = "0";
        public int id = 0;
        public boolean checked = false;   
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the loaded rows when the activity is destroyed.
		items.clear();
	}
	
}
