/*
 * Shows one page of a launcher-style tile grid, with a clock and date header on page 0 only.
 * onCreateView reads the paging arguments and loads this page's rows from the programlist table
 * into items. It then may append an edit tile on the last page and pads the list with null slots.
 * GridAdapter draws each tile, and the click listener dispatches on packageName to built-in
 * screens, contact calls or installed apps. On page 0, refreshTime reposts itself through handler
 * once a minute between onResume and onPause. lastMinute, lastDay, hour and weekNames are static,
 * so every page instance shares them.
 */
package app.calculator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.io.SettingsStore;

import com.amap.api.maps.MapsInitializer;
import com.example.oldmanphone.Huangli;
import com.example.oldmanphone.JisuanmainActivity;
import com.example.oldmanphone.Magnifying;
import com.example.oldmanphone.News;
import com.example.oldmanphone.ProgramList;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Sms;
import com.example.oldmanphone.SmsReceiver;
import com.example.oldmanphone.Sos;
import com.example.oldmanphone.myLocation;

import java.util.ArrayList;
import java.util.Calendar;

public class DesktopFragment extends Fragment {
    /**
     * One tile. packageName doubles as a kind tag: built-in keys such as sms, istelnumber or
     * editdesktopbtn get special handling, and any other value is launched as an installed
     * package. For non-contact tiles a non-null iconPath is parsed by getView with Integer.valueOf
     * as a drawable resource id.
     */
    public class AppItem {
        public String packageName = "";
        public String label = ""; // appname
        public String subtitle = ""; // 电话号码 点击打电话
        public String param = ""; // 电话号码
        public String iconPath = null;
        public boolean hasNew = false;
        public long timestamp = 0; // 用于获取联系人头像

    }
    /**
     * Backs the adapter; null entries are padding slots that are drawn blank and ignore clicks.
     */
    public ArrayList<AppItem> items = new ArrayList<AppItem>();
    /**
     * Minute and day last drawn by refreshTime; -1 forces the next call to redraw. Being static,
     * they are shared by all pages.
     */
    public static int lastMinute = -1;
    public static int lastDay = -1;
    /**
     * Page number from the arguments; only page 0 shows the time layout and runs the clock timer.
     */
    public int pageIndex = 0;
    public GridView gridView;
    public static String[] weekNames;
    public GridAdapter adapter;
    public TextView weekText, nameText,dateText,clockText;
    public RelativeLayout timeLayout = null;
    public static int hour = 0;
    /**
     * offset and nums form the LIMIT window of this page's query.
     */
    public int offset;
    public int nums;
    /**
     * rows divides the grid height into tile heights; cols sets the column count and the padding
     * target.
     */
    public int rows;
    public int pagecount;
    public int cols;
    /**
     * Scratch value choosing the background of the tile view being inflated.
     */
    public int column = 0;
    /**
     * Position last clicked; its label is drawn orange and all others white.
     */
    public int selectedIndex = -1;
    /**
     * Setting 6, with an empty value treated as "0"; any other value turns on the coloured tile
     * backgrounds and the help colours.
     */
    public String helpFlag;
    public String timeText;

    // 使用Handler刷新时间
    public final Handler handler = new Handler();
    /**
     * Posted by refreshTime, which reposts it on every run, so only removeCallbacks in onPause and
     * onDestroy ends the loop.
     */
    public Runnable tick = new Runnable() {
        @Override
        public void run()
        {
            refreshTime();
        }
    };
    /**
     * Holds a tile's child views in the view tag so a recycled view skips findViewById.
     */
    public static class ViewHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView textView;
        public TextView counttext;
        public ImageView imageViewtel;
    }

    /**
     * pm and inflater are taken from getActivity() when the adapter is built, so it must be
     * created while the fragment is attached.
     */
    public class GridAdapter extends BaseAdapter {
        public ApplicationInfo appInfo;
        public PackageManager pm = getActivity().getPackageManager();
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the AppItem; the click listener reads items directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            View v = view;
            ViewHolder holder;
            // Background and text size are applied only on first inflation. A recycled view keeps
            // the style picked for the position it was created at.
            if (v == null) {
                v = inflater.inflate(R.layout.activity_programitem_grid, null);
                holder = new ViewHolder();
                holder.layout = v.findViewById(R.id.mainlayout);
                holder.icon = v.findViewById(R.id.imageView1);
                holder.textView = v.findViewById(R.id.textView1);
                holder.counttext = v.findViewById(R.id.counttext);
                holder.imageViewtel = v.findViewById(R.id.imageViewtel);
                if (!helpFlag.equals("0")) {
                    if (cols == 3) {
                        // With 3 columns, position 4 gives 4 % 2 = 0. In the else branch position
                        // 5 gives 5 % 4 % 3 = 1. The value selects
                        // AppSettings.getBackgroundResource.
                        column = pos % (cols - 1);
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-4));
                    } else {
                        column = pos % 4 % 3;
                        holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(0));
                    }
                    holder.layout.setBackgroundResource(AppSettings.getBackgroundResource(column));
                }
                v.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Reset on every bind because a recycled view may have shown a contact tile's phone
            // icon.
            holder.imageViewtel.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams params = holder.layout.getLayoutParams();
            // Splits the grid height evenly among rows, less the spacing. For example, a 900 px
            // grid with 3 rows and 10 px spacing gives 290 px tiles.
            params.height = (gridView.getHeight() / rows) - gridView.getHorizontalSpacing();
            if (items.get(pos) != null) {
                if (items.get(pos).packageName.equals("istelnumber")) { // 常用手机号码
                    // A contact tile shows the contact name, or the number when no name was found.
                    if (!TextUtils.isEmpty(items.get(pos).label))
                        holder.textView.setText(items.get(pos).label);
                    else
                        holder.textView.setText(items.get(pos).subtitle);
                    // If loading the photo throws, the exception is swallowed and the icon keeps
                    // whatever the view showed before.
                    try {
                        Drawable drawable = ContactHelper.loadContactPhoto(
                            items.get(pos).timestamp, items.get(pos).subtitle, items.get(pos).iconPath);
                        if(drawable != null)
                            holder.icon.setImageDrawable(drawable);
                        else
                            holder.icon.setImageResource(R.drawable.memberl);
                        holder.imageViewtel.setVisibility(View.VISIBLE);
                    } catch (Exception ignored) {
                    }
                } else {
                    // With no iconPath, the label and icon come from the installed package. A
                    // missing package shows the noexists image and text.
                    if (items.get(pos).iconPath == null) {
                        try {
                            appInfo = pm.getPackageInfo(items.get(pos).packageName, 0).applicationInfo;
                            holder.textView.setText(appInfo.loadLabel(pm).toString());
                            holder.icon.setImageDrawable(appInfo.loadIcon(pm));
                        } catch (PackageManager.NameNotFoundException e) {
                            holder.icon.setImageResource(R.drawable.noexists);
                            holder.textView.setText(getString(R.string.appnoexists));
                        }
                    } else {
                        holder.icon.setImageResource(Integer.valueOf(items.get(pos).iconPath));
                        holder.textView.setText(items.get(pos).label);
                    }
                }
                // The badge follows the global unread counters for message and sms tiles, and the
                // row's numsNew flag for all others.
                if (items.get(pos).packageName.equals("message"))
                    holder.counttext.setVisibility(AppSettings.unreadInfo > 0 ? View.VISIBLE : View.GONE);
                else if (items.get(pos).packageName.equals("sms"))
                    holder.counttext.setVisibility(AppSettings.unreadSms > 0 ? View.VISIBLE : View.GONE);
                else if (items.get(pos).hasNew)
                    holder.counttext.setVisibility(View.VISIBLE);
                else
                    holder.counttext.setVisibility(View.GONE);
                // Recomputed on every bind, so redrawing after a click moves the orange label to
                // the new selection.
                holder.textView.setTextColor(getResources().getColor(pos == selectedIndex ? R.color.Orange : R.color.white));
            } else {
                // Blanks padding slots so a recycled view loses its previous content.
                holder.icon.setImageDrawable(null);
                holder.textView.setText("");
            }
            return v;
        }

    }

    /**
     * Request 100 is the one Sms is started with; on return this fragment's SmsCallback is
     * registered again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 300 matches the code openLocation passes to showMessageBox. On return, consent
        // is recorded with MapsInitializer and "1" is stored under setting 57, so the repeated
        // openLocation goes straight to the location screen.
        if (requestCode == 100) {
            SmsReceiver.callback = new SmsCallback(this);
        }else if(requestCode==300){ // 关于隐私协议中途去设置权限
            MapsInitializer.updatePrivacyAgree(getActivity(), true);
            SettingsStore.setSetting("1",57);
            openLocation();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_desktoplist, container,false);
        gridView = v.findViewById(R.id.gridView1);
        gridView.setSelector(new ColorDrawable(0));
        // selectedIndex is set before the dispatch, and the grid is redrawn at the end so the
        // clicked label turns orange.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // Padding slots do nothing.
                if(items.get(pos)==null) return;
                selectedIndex = pos;
                Intent intent = null, it = null;
                if(items.get(pos).packageName.equals("sanyanggjbtn")){
                    intent=new Intent();
                    intent.setClass(getActivity(), News.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("adname", SettingsStore.getSetting(27));
                    intent.putExtra("appid", SettingsStore.getSetting(28));
                    intent.putExtra("postid",SettingsStore.getSetting(44));
                    startActivity(intent);
                } else if (items.get(pos).packageName.equals("editdesktopbtn")) {
                    intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), ProgramList.class);
                    // Started through ContactHelper.activity, so the result for request 21 goes to
                    // that activity rather than to this fragment.
                    ContactHelper.activity.startActivityForResult(intent, 21);
                } else if (items.get(pos).packageName.equals("sms")) {
                    intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Sms.class);
                    startActivityForResult(intent, 100);
                    // The unread SMS count is cleared when Sms opens, not when it returns.
                    AppSettings.unreadSms = 0;
                } else if (items.get(pos).packageName.equals("mylocation")) {
                    openLocation();
                } else if (items.get(pos).packageName.equals("soscall")) {
                    intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Sos.class);
                    startActivity(intent);
                } else if (items.get(pos).packageName.equals("Magnifying")) {
                    intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Magnifying.class);
                    // Like the edit tile, request 200 is delivered to ContactHelper.activity.
                    ContactHelper.activity.startActivityForResult(intent, 200);
                } else if (items.get(pos).packageName.equals("jisuan")) {
                    intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), JisuanmainActivity.class);
                    startActivity(intent);
                } else if (items.get(pos).packageName.equals("istelnumber")) // 手机通讯录的号码
                {
                    String tel = items.get(pos).subtitle;
                    ContactHelper.StateListener callPrompt = ContactHelper.listener;
                    // Contact tiles hand the number to the shared ContactHelper.listener with
                    // status 2 instead of starting an intent here.
                    callPrompt.showStatus(2, tel);
                } else {
                    try {
                        it = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        PackageManager pkm = getActivity().getPackageManager();
                        // getLaunchIntentForPackage returns null for a package with no launcher
                        // activity. The exception that follows is caught, and control falls
                        // through to the failure dialog.
                        it = pkm.getLaunchIntentForPackage(items.get(pos).packageName);
                        if (it.resolveActivity(pkm) != null) {
                            startActivity(it);
                            // 更新使用数据
                            DbHelper db = new DbHelper();
                            // After a successful launch, numsNew is set to 0 for that package and
                            // the in-memory flag is cleared, so the badge disappears at once and
                            // on later loads.
                            String sql = "update programlist set numsNew=0 where packageName=?";
                            String sql2 = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)";

                            // The create statement runs before the update so the update never
                            // meets a missing table.
                            db.ensureOpen();
                            db.db.execSQL(sql2);
                            db.db.execSQL(sql, new String[]{items.get(pos).packageName});
                            items.get(pos).hasNew = false;
                            adapter.notifyDataSetChanged();
                            // Unless setting 56 is "0", a successful launch also sends the
                            // ACTION_ADCLICK broadcast.
                            if(!SettingsStore.getSetting(56).equals("0")) {
                                Intent adClickIntent = new Intent();
                                adClickIntent.setAction("com.example.oldmanphone.ACTION_ADCLICK");
                                getActivity().sendBroadcast(adClickIntent);
                            }
                            // Leaving here means the failure dialog below appears only when the
                            // app was not launched.
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    // Shown for a package that cannot be started; the package name and code 19 are
                    // passed along with the yes and no buttons.
                    ContactHelper.showMessageBox(getActivity(), getString(R.string.MessageTitle), getString(R.string.runappfail),getString(R.string.button_yes), getString(R.string.button_no), 0,items.get(pos).packageName,19);
                }
                // Redraws so the new selectedIndex colour shows.
                adapter.notifyDataSetChanged();
            }
        });
        // The adapter is created after the click listener is set but before the arguments are
        // read. Its getView relies on rows, cols and helpFlag, which are all set before the grid
        // is laid out.
        adapter = new GridAdapter();
        gridView.setAdapter(adapter);
        // 获取到 网格 的 最新 数据
        Bundle bundle = getArguments();
        // The fragment must be created with these argument keys; pagecount marks which page gets
        // the edit tile.
        pageIndex = bundle.getInt("pageindex");
        offset = bundle.getInt("offset");
        nums = bundle.getInt("nums");
        rows = bundle.getInt("rows");
        cols = bundle.getInt("cols");
        pagecount=bundle.getInt("pagecount");
        gridView.setNumColumns(cols);
        // show datetime
        timeLayout = v.findViewById(R.id.timelayout);
        // Only page 0 shows the time header, and its click opens Huangli with the current week
        // text.
        timeLayout.setVisibility(pageIndex == 0 ? View.VISIBLE : View.GONE);
        timeLayout.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.putExtra("week",weekText.getText());
                intent.setClass(getActivity(), Huangli.class);
                startActivity(intent);
            }
        });
        // Forces the date line of this new view to be written the next time refreshTime passes its
        // minute check.
        lastDay = -1;
        if (pageIndex == 0) {
            // Indexed by DAY_OF_WEEK - 1, so index 0, shown when Calendar reports SUNDAY (1),
            // holds week7.
            weekNames = new String[]{this.getString(R.string.week7),
                this.getString(R.string.week1),
                this.getString(R.string.week2),
                this.getString(R.string.week3),
                this.getString(R.string.week4),
                this.getString(R.string.week5),
                this.getString(R.string.week6)
            };
            clockText = (TextView)v.findViewById(R.id.digitalClock1);
            dateText =(TextView)v.findViewById(R.id.datetext1);
            weekText =(TextView)v.findViewById(R.id.weektext);
            nameText = v.findViewById(R.id.timename);
        }

        // 获取 items 数据
        items.clear();
        AppItem app = null;
        DbHelper db = null;
        Cursor myCursor = null;
        db = new DbHelper();
        String sql2 = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)";

        // Fixed rows are kept only when also checked, and the highest sort comes first. LIMIT
        // offset,nums takes this page's slice: offset 8 and nums 8 give the 9th to 16th rows.
        String sql = "select * from programlist where fixed!='1' or (fixed='1' and checked='1') order by sort desc limit " + offset + "," + nums;

        // query leaves the cursor on its first row, so the loop reads before moving. An empty
        // result is already after the last row and skips the loop.
        myCursor = db.query(sql2,sql);
        while(!myCursor.isAfterLast())
        {
            app = new AppItem();
            app.packageName = myCursor.getString(myCursor.getColumnIndex("packageName"));
            app.label = null;
            app.subtitle = "";
            app.param = "";
            app.iconPath = null;
            app.hasNew = myCursor.getInt(myCursor.getColumnIndex("numsNew")) > 0;
            // Contact rows store the number in versionCode. If PhoneUtil.queryContact returns
            // null, app becomes null and the row is dropped.
            if(app.packageName.equals("istelnumber"))
            {
                app.param = myCursor.getString(myCursor.getColumnIndex("versionCode")); // 电话号码
                String[] phoneInfo = PhoneUtil.queryContact(app.param);
                if (phoneInfo != null) {
                    try {
                        app.label = phoneInfo[0]; // 联系人显示名
                        app.subtitle = phoneInfo[1]; // 联系人号码
                        app.iconPath = phoneInfo[2]; // 联系人头像
                        // If parsing this throws, label, subtitle and iconPath are already set and
                        // timestamp stays 0.
                        app.timestamp = Long.parseLong(phoneInfo[3]);
                    } catch (Exception e) {}
                }
                else
                    app = null;
            }
            else
            {
                // Rows with a null or empty appName keep label and iconPath null, so getView takes
                // the name and icon from the package manager.
                if(myCursor.getString(myCursor.getColumnIndex("appName"))!=null&&!myCursor.getString(myCursor.getColumnIndex("appName")).equals("")) {
                    app.label = myCursor.getString(myCursor.getColumnIndex("appName"));
                    if(app.packageName.equals("sms")) {
                        app.iconPath = String.valueOf(R.drawable.sms);
                        // Any page that holds an sms row registers its own SmsCallback.
                        SmsReceiver.callback = new SmsCallback(this);
                    }
                    // PhoneUtil.getIconId is tried for every named row, and appIconfile is read
                    // only when it returns null.
                    app.iconPath = PhoneUtil.getIconId(app.packageName);// 动态图标获取
                    if(app.iconPath==null)
                        app.iconPath = myCursor.getString(myCursor.getColumnIndex("appIconfile"));
                }
            }
            if(app!=null) {
                items.add(app);
                // A null sort is written back as 0 for that package, with the create statement
                // repeated before the update.
                if(myCursor.getString(myCursor.getColumnIndex("sort"))==null)
                {
                    String sql4 = "update programlist set sort=0 where packageName=?";
                    db.ensureOpen();
                    db.db.execSQL(sql2);
                    db.db.execSQL(sql4,new String[]{app.packageName});
                }
            }
            myCursor.moveToNext();
        }
        myCursor.close();
        // The edit tile goes only on the last page, and only when setting 7 is not "1".
        if ((!SettingsStore.getSetting(7).equals("1")) && (pageIndex==pagecount-1)) {
            app = new AppItem();
            app.label = getString(R.string.selectprogram);
            app.packageName = "editdesktopbtn";
            app.iconPath = String.valueOf(R.drawable.add);
            items.add(app);
        }
        // Pads with null up to 2 rows of cols on page 0 and 3 rows on other pages. With 4 columns,
        // page 0 gets 8 slots; a list already at or above the target is left unchanged.
        while (true) {
            if (items.size() < (pageIndex == 0 ? cols * 2 : cols * 3)) {
                items.add(null);
            } else
                break;
        }
        adapter.notifyDataSetChanged();
        db.checkOpen();
        // Read after loading; getView uses it when tiles are first drawn.
        helpFlag = SettingsStore.getSetting(6);
        if (helpFlag.equals(""))
            helpFlag = "0";
        // Help mode recolours the header and grid and shows the dividing line.
        if (!helpFlag.equals("0")) {
            timeLayout.setBackgroundResource(R.color.help_view);
            gridView.setBackgroundResource(R.color.black);
            TextView line = v.findViewById(R.id.line);
            line.setVisibility(View.VISIBLE);
        }

        return v;
    }

    /**
     * Ends the clock loop on page 0 and empties the grid.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除Handler回调
        if(pageIndex == 0)
            handler.removeCallbacks(tick);
        // Clears the SMS callback only while it still points at this fragment, so another page's
        // registration survives.
        if (SmsReceiver.callback != null && SmsReceiver.callback.fragment == this) SmsReceiver.callback = null;
        items.clear();
        adapter.notifyDataSetChanged();
        System.gc();
    }

    /**
     * Set to 1 from setting 32; refreshTime then shows a 12-hour clock with a period-of-day label.
     */
    public int hour12=0;
    @Override
    public void onResume() {
        // On page 0, rereads the clock format, restarts the timer through refreshTime and redraws
        // when unread SMS exist so the badge shows.
        if(pageIndex==0) {
            hour12=0;
            if(SettingsStore.getSetting(32).equals("1"))hour12=1;
            refreshTime();
            if(AppSettings.unreadSms>0)
                adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
    /**
     * Redraws the time only when the minute changed, and the date only when the day also changed.
     * It then always reposts tick to fire just after the next minute: at second 45 the delay is
     * (60 - 45 + 1) * 1000 = 16000 ms. Drawing errors are swallowed so the reposting still
     * happens.
     */
    public final void refreshTime() {
        try {
            if (lastMinute != Calendar.getInstance().get(Calendar.MINUTE)) {
                lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
                timeText = "";
                hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hour12==1) {
                    nameText.setText(ContactHelper.getPeriodOfDay(hour));
                    // Only hours above 12 are reduced, so 15 shows as 03, 12 stays 12 and 0 shows
                    // as 00.
                    if (hour > 12) {
                        timeText = String.format("%02d", (hour - 12)) + ":" + String.format("%02d", lastMinute);
                    } else
                        timeText = String.format("%02d", hour) + ":" + String.format("%02d", lastMinute);
                } else {
                    nameText.setText("");
                    timeText = String.format("%02d", hour) + ":" + String.format("%02d", lastMinute);
                }
                clockText.setText(timeText);
                // The nested check means the date is redrawn at most once per minute change.
                if (lastDay != Calendar.getInstance().get(Calendar.DATE)) {
                    lastDay = Calendar.getInstance().get(Calendar.DATE);
                    LunarCalendar lunar = new LunarCalendar(Calendar.getInstance());
                    // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives a valid weekNames
                    // index.
                    weekText.setText(weekNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
                    // Calendar.MONTH is zero-based, hence the + 1 before the month label.
                    dateText.setText(Calendar.getInstance().get(Calendar.MONTH) + 1 + getString(R.string.month)+Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+getString(R.string.day)+"  "+lunar.toString());
                }
            }
        }catch(Exception e){}
        // 在下一分钟开始后再次刷新
        handler.postDelayed(tick, (60 - Calendar.getInstance().get(Calendar.SECOND) + 1) * 1000);
    }

    /**
     * Clearing lastMinute makes the next onResume redraw the clock immediately instead of waiting
     * for a minute change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(pageIndex == 0) {
            handler.removeCallbacks(tick);
            lastMinute = -1;
        }
    }

    /**
     * Until setting 57 is "1", it shows the privacy prompt with request 300 instead of the
     * location screen, and onActivityResult retries after consent. An exception in the check falls
     * through to opening the screen.
     */
    public final void openLocation() {
        try {
            if(!SettingsStore.getSetting(57).equals("1")) {
                MapsInitializer.updatePrivacyShow(getActivity(), true, true);
                ContactHelper.showMessageBox(getActivity(), getString(R.string.MessageTitle), getString(R.string.location_no_tishi), "同意", "取消", 3, "", 300);
                return;
            }
        }catch (Exception ex){}
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(getActivity(), myLocation.class);
        startActivity(intent);

    }
}
