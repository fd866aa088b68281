/*
 * Builds a checkable list of apps by merging rows of the local programlist table with the
 * launchable apps installed on the device. startRefresh blocks overlapping runs and, on Android 11
 * and later, waits for a stored setting and the QUERY_ALL_PACKAGES permission before it posts the
 * refresh Runnable. That Runnable rebuilds items and notifies AppAdapter. Ticking a row, or
 * pressing the select-all or clear-all buttons, writes the choice back to the table and sets
 * AppSettings.desktopChanged. Results from the sort screen, the app settings screen and the
 * permission dialog come back through onActivityResult and onRequestPermissionsResult, which start
 * the refresh again.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;
import app.calculator.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

public class ProgramList extends Activity implements OnClickListener {
    /**
     * Created in onCreate before the first startRefresh, because the refresh Runnable calls
     * notifyDataSetChanged on it.
     */
    public AppAdapter adapter;
    public RelativeLayout searchLayout;
    public RelativeLayout setLayout;
    public EditText searchText;
    public Button searchButton;
    /**
     * Shows the title passed to startRefresh while a refresh is pending, and is hidden again at
     * the end of the refresh Runnable.
     */
    public TextView progressView;
    public DbHelper dbHelper;
    /**
     * One list row, built by the refresh Runnable from either a table row or an installed package.
     */
    public class AppItem {
        public String appName = "";
        public String packageName = "";
        /**
         * For istelnumber rows this holds the table's versionCode column, which is the key passed
         * to PhoneUtil.queryContact and used by setItemChecked to find the row again.
         */
        public String versionCode = "";
        /**
         * A drawable resource id written as a decimal string, which getView parses back with
         * Integer.valueOf; null means getView loads the package's own icon from the
         * PackageManager.
         */
        public String iconPath = null;
        public boolean checked = false;
        /**
         * "1" for rows whose table entry has fixed='1', otherwise null; when a row is unchecked,
         * setItemChecked updates fixed rows and deletes the others.
         */
        public String fixed = null;
        public boolean showNewFlag = false;    // 为true时显示New图标
    }
    /**
     * Checked entries come first in the table's sort order, then unchecked fixed entries, then
     * installed apps that have no table row.
     */
    public ArrayList<AppItem> items = new ArrayList<AppItem>();
    /**
     * Set by startRefresh and cleared at the end of the Runnable or when startRefresh gives up, so
     * a second refresh cannot be posted while one is pending.
     */
    public boolean refreshing = false;
    /**
     * Holds the time of the permission request, and then the elapsed milliseconds once
     * onRequestPermissionsResult has run.
     */
    public long requestTime = 0;
    /**
     * Stored in each row view's tag so that recycled views skip findViewById.
     */
    public static class ViewHolder {
        public ImageView iconView;
        public CheckBox checkBox;
        public ImageView newFlagView;  // 显示新应用提示图标的控件
    }
    public class AppAdapter extends BaseAdapter  implements  OnClickListener {
        public LayoutInflater inflater;
        public PackageManager packageManager ;
        public ApplicationInfo appInfo;
        /**
         * Uses the enclosing activity's getPackageManager and getSystemService, so it is only
         * built once the activity exists, as onCreate does.
         */
        public AppAdapter(){
            packageManager =getPackageManager();
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, which change meaning after each refresh because the list is
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            try {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    view = inflater.inflate(R.layout.activity_program_item, null);
                    viewHolder.iconView = view.findViewById(R.id.icon);
                    viewHolder.checkBox = view.findViewById(R.id.appname);
                    viewHolder.newFlagView = view.findViewById(R.id.newflag);
                    // Text size and click listener are set only when a view is inflated; recycled
                    // views keep them.
                    viewHolder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppSettings.getTextSize(-8));
                    viewHolder.checkBox.setOnClickListener(this);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag();
                }
                // Every bind overwrites text, icon, check state and flag, so no state from a
                // recycled view's earlier row stays visible.
                viewHolder.checkBox.setText(items.get(position).appName);
                if (items.get(position).iconPath == null) {
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(items.get(position).packageName, 0);
                        appInfo = packageInfo.applicationInfo;
                        viewHolder.iconView.setImageDrawable(appInfo.loadIcon(packageManager));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-null iconPath is treated as a local drawable id, not as a file path.
                    viewHolder.iconView.setImageResource(Integer.valueOf(items.get(position).iconPath));

                }
                viewHolder.checkBox.setChecked(items.get(position).checked);
                // The position is stored on each bind because a recycled checkbox may now stand
                // for a different row; onClick reads it back.
                viewHolder.checkBox.setTag(position);
                viewHolder.newFlagView.setVisibility(items.get(position).showNewFlag?View.VISIBLE:View.GONE);
                return view;
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.appname) {
                int i = Integer.parseInt(v.getTag().toString());
                CheckBox cb;
                cb = (CheckBox) v;
                items.get(i).checked = cb.isChecked();
                // Persists the new state at once; the list is not reordered until the next
                // refresh.
                setItemChecked(i,items.get(i).checked);
                AppSettings.desktopChanged = true;
            }

        }
    }

    /**
     * Returns true when the table has a row for the package, unless that row is fixed='1' and not
     * checked. The installed-app passes of the refresh skip packages for which this is true. The
     * first argument to queryWithArgs is the table's create statement, passed alongside the
     * select, as in every other query here.
     */
    public static boolean isHidden(ProgramList list,String packageName) {
        boolean result = true;
        Cursor cursor =
            list.dbHelper.queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                    "select fixed,checked from programlist where packageName=? limit 0,1",
                    new String[]{packageName});
        if (cursor.getCount() <= 0) {
            result = false;
        } else if (cursor.getString(cursor.getColumnIndex("fixed")) != null
                && cursor.getString(cursor.getColumnIndex("fixed")).equals("1")
                && !cursor.getString(cursor.getColumnIndex("checked")).equals("1")) {
            result = false;
        }
        cursor.close();
        return result;
    }
    /**
     * Created during activity construction on the main thread, so refresh runs on the UI thread.
     */
    public final Handler handler = new Handler();
    public Runnable refresh = new Runnable() {

        @Override
        public void run() {
            // Drops any other pending post of this Runnable, so a single rebuild runs.
            handler.removeCallbacks(refresh);
            items.clear();
            PackageManager packageManager = getPackageManager();
            //加一个计算器的图标在首位
            String packageName = "jisuan";
            String iconRes = String.valueOf(R.drawable.jisuan);
            String appName = getString(R.string.jisuan);
            Cursor cursor = dbHelper.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                    "select fixed from programlist where packageName='" + packageName + "'");
            if (cursor.getCount() <= 0) {
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                DbHelper.db.execSQL("insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)", new String[]{packageName, iconRes, appName, "2", "1", "1", "0"});
            }
            cursor.close();
            String match = null;
            // The search is a case-insensitive substring test. Both sides are uppercased and
            // indexOf is used, and an empty app name always passes.
            if (searchText.getText().length() > 0) {
                match = searchText.getText().toString().toUpperCase();
            }
            String sqlString = "select * from  programlist";
            sqlString = sqlString + "  order by sort desc ";
            cursor = dbHelper.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)", sqlString);
            int num = 0;
            //遍历数据库中的程序列表，选中的程序排在前面
            cursor.moveToFirst();
            String iconId = "" ;
            while (!cursor.isAfterLast()) {
                AppItem item = new AppItem();
                item.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                item.appName = cursor.getString(cursor.getColumnIndex("appName"));
                // Contact rows are shown under the contact's name, rets[0], with the member icon,
                // and always as checked; rows with no matching contact are skipped.
                if (item.packageName.equals("istelnumber")) {
                    item.versionCode = cursor.getString(cursor.getColumnIndex("versionCode"));
                    String[] rets = PhoneUtil.queryContact(item.versionCode);
                    if (rets == null) {
                        cursor.moveToNext();
                        continue;
                    }
                    else {
                        item.appName = rets[0];
                        if (match == null || item.appName.isEmpty() || item.appName.toUpperCase().indexOf(match) >= 0) {
                            item.checked = true;
                            iconId = String.valueOf(R.drawable.memberl);
                            item.iconPath = iconId;
                        }
                        else {
                            cursor.moveToNext();
                            continue;
                        }
                    }
                } else if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
                    if (match == null || item.appName.isEmpty() || item.appName.toUpperCase().indexOf(match) >= 0) {
                        item.fixed = "1";
                        if (cursor.getString(cursor.getColumnIndex("checked")).equals("1"))
                            item.checked = true;
                        // The New flag is shown on the calculator only while setting slot 16 is
                        // empty, and the slot is written at once so the flag appears on a single
                        // refresh.
                        if(item.packageName.equals("jisuan") && SettingsStore.getSetting(16).equals("")){
                            item.showNewFlag = true;
                            SettingsStore.setSetting("1", 16);
                        }
                        // PhoneUtil.getIconId is tried first, and the appIconfile column is the
                        // fallback.
                        iconId = PhoneUtil.getIconId(item.packageName);
                        if (iconId != null) {
                            item.iconPath = iconId;
                        } else {
                            iconId = cursor.getString(cursor.getColumnIndex("appIconfile"));
                            item.iconPath = iconId;
                        }
                    } else {
                        cursor.moveToNext();
                        continue;
                    }
                } else {
                    // Any other table row means the user selected the app, so it is checked. Its
                    // label is reloaded from the PackageManager, and packages that are no longer
                    // installed are skipped through NameNotFoundException.
                    item.fixed = null;
                    item.checked = true;
                    try {
                        PackageInfo packageInfo = packageManager.getPackageInfo(item.packageName, 0);
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        item.appName = applicationInfo.loadLabel(packageManager).toString();
                        //如果处于搜索状态，只保留名称匹配的程序
                        if (match != null && !item.appName.isEmpty() && item.appName.toUpperCase().indexOf(match) <
                                0) {
                            cursor.moveToNext();
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        cursor.moveToNext();
                        continue;
                    }
                }
                // Checked items are inserted at num and unchecked items are appended. For example,
                // rows A checked, B unchecked, C checked give [A], then [A,B], then C at index 1,
                // giving [A,C,B].
                if (items.size() == 0 || !item.checked)
                    items.add(item);
                else
                    items.add(num, item);
                if (item.checked)
                    num++;
                cursor.moveToNext();
            }
            cursor.close();
            // 获取所有程序的包名
            List<PackageInfo> packages = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo pack = packages.get(i);
                packageName =  pack.packageName;
                if(getPackageName().equals(packageName))
                {
                    continue ;
                }
                if(isHidden( ProgramList.this,packageName))
                    continue;
                if (getPackageManager().getLaunchIntentForPackage(packageName) == null)
                    continue;
                appName = pack.applicationInfo.loadLabel(getPackageManager()).toString();
                if (match != null && !appName.isEmpty() && appName.toUpperCase().indexOf(match) < 0)
                    continue;
                AppItem item = new AppItem();
                item.packageName = packageName;
                item.appName = appName;
                item.fixed = null;
                item.iconPath = null;
                items.add(item);
            }
            PackageManager pm = getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Second pass over launcher activities: the same filters apply, and a linear scan of
            // items adds each package at most once.
            List<ResolveInfo> list = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : list) {
                packageName = resolveInfo.activityInfo.packageName;
                if(getPackageName().equals(packageName))
                {
                    continue ;
                }
                if(isHidden( ProgramList.this,packageName))
                    continue;
                if (getPackageManager().getLaunchIntentForPackage(packageName) == null)
                    continue;
                appName = resolveInfo.loadLabel(pm).toString();
                if (match != null && !appName.isEmpty() && appName.toUpperCase().indexOf(match) < 0)
                    continue;
                //确保程序包名不存在
                boolean listed = false;
                for (AppItem item : items) {
                    if (item.packageName.equals(packageName)) {
                        listed = true;
                        break;
                    }
                }
                if (!listed) {
                    AppItem item = new AppItem();
                    item.packageName = packageName;
                    item.appName = appName;
                    item.iconPath = null;
                    item.fixed = null;
                    items.add(item);
                }
            }
            // Re-enables the button that a search click or a cleared search box disabled before
            // calling startRefresh.
            searchButton.setEnabled(true);
            adapter.notifyDataSetChanged();
            refreshing = false;
            progressView.setVisibility(View.GONE);
        }
    };
    // true：已开始刷新；
    // false:正在刷新或正在等待rights权限授予。
    public final boolean startRefresh(String title) {
        if (refreshing)
            return false;
        refreshing = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            //print all programs info,need system permission QUERY_ALL_PACKAGES
            if (!SettingsStore.getSetting(53).equals("1")){
                ContactHelper.showMessageBox(this,  getString(R.string.MessageTitle),getString(R.string.query_all_Packages_tishi), getString(R.string.setpermission), "取消", 3, "",5);
                refreshing = false;
                return false;
            }
           else {
                setLayout.setVisibility(View.VISIBLE);
                String pms[] = {Manifest.permission.QUERY_ALL_PACKAGES};
                List<String> rightList = new ArrayList<String>();
                for (int i = 0; i < pms.length; i++) {
                    if (checkSelfPermission(pms[i]) != PackageManager.PERMISSION_GRANTED)
                        rightList.add(pms[i]);
                }
                // With nothing left to request, control falls through to the refresh below.
                if (rightList.size() == 0)
                    ;
                else {
                    String[] rights = new String[rightList.size()];
                    rightList.toArray(rights);
                    // Stamped just before the dialog so onRequestPermissionsResult can measure how
                    // long the user took.
                    requestTime = System.currentTimeMillis();
                    requestPermissions(rights, 2);
                    // 0.8秒钟内返回，可视为不再显示对话框，直接按返回，shouldShowRequestPermissionRationale判断不出来。
                    refreshing = false;
                    return false;
                }
            }
        }
        progressView.setText(title);
        progressView.setVisibility(View.VISIBLE);
        // Posting instead of running directly returns control to the looper, which lets the
        // progress text be laid out before the rebuild.
        handler.postDelayed(refresh, 20);
        return true;
    }

    /**
     * Writes one row's check state to the table. Contact rows are keyed by versionCode, fixed rows
     * only toggle their checked column, and other apps are inserted when checked and deleted when
     * unchecked.
     */
    public final void setItemChecked(int pos,boolean checked) {
        String packageName = items.get(pos).packageName ;
        Cursor cursor;
        if (items.get(pos).packageName.equals("istelnumber")) {
            if (checked){
                cursor = dbHelper.
                    queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                            "select fixed from programlist where packageName=? and versionCode=?",
                            new String[]{"istelnumber", items.get(pos).versionCode});
                int count = cursor.getCount();
                cursor.close();
                // An existing contact row is kept as it is, so repeated checks insert a single
                // row.
                if (count > 0)
                    return;
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                DbHelper.db.execSQL("insert into programlist (packageName,versionCode,appName,fixed,checked,canhide,sort) values (?,?,?,?,?,?,?)",
                        new String[]{"istelnumber", items.get(pos).versionCode, "姓名", "0", "0", "1", "0"});
            } else {
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                DbHelper.db.execSQL("delete from  programlist where packageName=? and versionCode=? ",
                        new String[]{"istelnumber", items.get(pos).versionCode});
            }
        } else if (checked) {
            cursor = dbHelper.queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                    "select fixed from programlist where packageName=?",
                    new String[]{packageName});
            // An existing row that is not fixed already marks the app as selected, so nothing is
            // written for it.
            if (cursor.getCount() > 0) {
                if (cursor.getString(cursor.getColumnIndex("fixed")).equals("1")) {
                    dbHelper.ensureOpen();
                    DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                    DbHelper.db.execSQL("update programlist set checked='1' where packageName=?",new String[]{packageName});
                }
                cursor.close();
                return;
            }
            cursor.close();
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            // New app rows are stored as fixed 0, checked 0, canhide 1 and sort 0. Having a row at
            // all is what makes the refresh show them as checked.
            DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)",
                    new String[]{items.get(pos).packageName, "0", "0", "1", "0"});
        } else {
            if (items.get(pos).fixed == null) {
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                DbHelper.db.execSQL("delete from programlist where packageName=?",new String[]{ packageName});
            } else {
                dbHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                DbHelper.db.execSQL("update programlist set checked='0' where packageName=?",new String[]{packageName});
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked first. 5 records setting slot 53 and refetches, and 1, which
        // the sort screen may return, refreshes and marks the desktop changed. Any other code
        // falls back to the request code: 4, the app settings screen, refreshes and 5 closes the
        // activity.
        switch (resultCode) {
            case 5:
                SettingsStore.setSetting("1",53);
                startRefresh("正在获取");
                break;
            case 1:
                startRefresh("正在刷新");
                AppSettings.desktopChanged = true;
                break;
            default:
                switch (requestCode){
                    case 4:
                        startRefresh("正在刷新");
                        break;
                    case 5:
                        finish();
                        break;
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {

        // AppSettings.taskRunning works as a busy flag here. It is set for the length of one click,
        // and onKeyDown ignores Back while it is set.
        if (AppSettings.taskRunning)
            return;
        // Set for the length of one click; every branch below runs synchronously, so the flag is
        // cleared at the end.
        AppSettings.taskRunning = true;
        int viewId = v.getId();
        Intent intent;
        // An empty search box does nothing here; clearing the text restores the full list through
        // the TextWatcher instead.
        if (viewId == R.id.searchbtn) {
            if (searchText.getText().length() > 0)
            {
                searchButton.setEnabled(false);
                startRefresh("正在查找");
            }
        }  else if(viewId == R.id.sortbtn){
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(this, Program_sort.class);
            startActivityForResult(intent,1);
        }
        else if (viewId == R.id.returnbtn) {
            finish();
        } else if (viewId == R.id.button1) {
            // Each row is written through setItemChecked, so every kind of row follows its own
            // storage rule.
            for (int i = 0; i < items.size(); i++){
                items.get(i).checked = true;
                setItemChecked(i,items.get(i).checked);
            }
            AppSettings.desktopChanged = true;
            adapter.notifyDataSetChanged();
        } else if (viewId == R.id.button2) {
            // Only memory and the table change here; the list keeps its current order until the
            // next refresh.
            for (int i = 0; i < items.size(); i++)
                items.get(i).checked = false;
            //只删除非固定的程序，固定的可隐藏程序改为未选中。
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            // Non-fixed rows are deleted, so those apps lose their selection. Fixed rows stay, and
            // only those with canhide='1' become unchecked in the table.
            DbHelper.db.execSQL("delete from programlist where fixed!='1'");
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            DbHelper.db.execSQL("update programlist set checked='0' where canhide='1'");
            AppSettings.desktopChanged = true;
            adapter.notifyDataSetChanged();
        } else if (viewId == R.id.tisettingbtn) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(new StringBuilder("package:").append(getPackageName()).toString()));
            startActivityForResult(intent, 4);
        }
        AppSettings.taskRunning = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppSettings.taskRunning)
                return true;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    // 请求权限结果返回
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the stored request time into the elapsed milliseconds the dialog took.
        requestTime = System.currentTimeMillis() - requestTime;
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = true;
                // Any denied entry counts as a refusal; with empty grantResults the loop leaves
                // granted true and a refresh starts.
                for(int r:grantResults) {
                    if (r == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    startRefresh("正在获取");
                } else {
                    // neverAsk stays true only when a rationale should be shown for every
                    // permission. Otherwise, an answer that came back in under 800 ms opens the
                    // app settings screen. For example, 300 ms opens settings, while 2000 ms does
                    // nothing.
                    boolean neverAsk = true;
                    for (String p : permissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                            neverAsk = false;
                            break;
                        }
                    }
                    if (!neverAsk) {
                        if (requestTime < 800) {// next time don't ask again
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse(new StringBuilder("package:").append(getPackageName()).toString()));
                            startActivityForResult(intent, 4);
                        }
                    }
                }
                return;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题
        setContentView(R.layout.activity_program_list);

        // dbHelper must exist before startRefresh below, since both the refresh and isHidden query
        // through it.
        dbHelper = new DbHelper();
        ImageButton returnBtn = findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(this);
        Button button1 = findViewById(R.id.button1);
        button1.setOnClickListener(this);
        Button button2 = findViewById(R.id.button2);
        button2.setOnClickListener(this);
        searchLayout = findViewById(R.id.searchlayout);
        Button sortButton = findViewById(R.id.sortbtn);
        sortButton.setOnClickListener(this);
        searchText = findViewById(R.id.searchtext);
        // The watcher reads searchButton, which is assigned a few lines later; it only runs on
        // later text edits, by which time the field is set.
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only when the box becomes empty and no search refresh is pending, which is
                // shown by the button being enabled; the full list is then rebuilt.
                if (s.length() > 0){
                    return;
                }
                if (!searchButton.isEnabled()){
                    return;
                }
                searchButton.setEnabled(false);
                startRefresh("正在刷新");
            }
        });
        searchButton = findViewById(R.id.searchbtn);
        searchButton.setOnClickListener(this);
        progressView = findViewById(R.id.progressBar1);
        progressView.setVisibility(View.GONE);
        setLayout = findViewById(R.id.setlayout);
        setLayout.setVisibility(View.GONE);
        Button settingsButton = findViewById(R.id.tisettingbtn);
        settingsButton.setOnClickListener(this);
        ListView appListView = findViewById(R.id.listView1);
        adapter = new AppAdapter();
        appListView.setAdapter(adapter);
        // The first load goes through the same permission gate as later refreshes.
        startRefresh("正在获取");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        items.clear();
        // Removes a pending refresh so it cannot run against cleared items after destruction.
        handler.removeCallbacks(refresh);
        dbHelper.checkOpen();
        dbHelper = null;
        System.gc();
    }
}
