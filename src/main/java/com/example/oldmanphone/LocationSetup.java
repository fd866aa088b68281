/*
 * Runs a screen that switches location sharing on or off and lets the user pick up to three
 * contacts, whose numbers are kept in the local table locationmenber. The on/off state is stored
 * as setting 2 through SettingsStore as "0" or "1". Turning it on goes through runtime permission
 * requests and a location availability check before the state is saved and the contact list is
 * shown. Contacts are loaded by a runnable posted on mHandler and filtered by the search text.
 * LocationAdapter draws them and writes each checkbox change straight into the table, while
 * onRequestPermissionsResult and onActivityResult resume flows started elsewhere.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.ContactLoader;
import app.calculator.DbHelper;
import app.calculator.LocationHelper;
import app.calculator.ContactHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationSetup extends Activity {

    /**
     * Backing list for LocationAdapter; loadContacts replaces it as a whole and swaps a null
     * result for an empty list. Each item's selected flag is what the checkbox and row highlight
     * show.
     */
    public ArrayList<ContactLoader.ContactItem> contacts = new ArrayList<ContactLoader.ContactItem>();
    /** 리스트 보여주는 어댑터*/
    public LocationAdapter adapter;

    /** Location sharing list controls */
    public RelativeLayout listlayout;
    public Button clearbtn;
    public ListView listview;
    public TextView nocontact;

    public ImageButton locationbtn;
    public TextView hint;

    public DbHelper db;

    public RelativeLayout searchlayout;
    public ImageButton searchbtn;
    public EditText searchtext;
    /**
     * Shared by the startup load and the typing debounce; both post the same runnable, so one run
     * can serve both.
     */
    public final Handler mHandler = new Handler();
    /**
     * Debounce flag: the first keystroke sets it and schedules one load 1000 ms later, and the
     * runnable clears it. Typing "abc" within that second gives one load that reads the whole text
     * "abc".
     */
    public boolean issearch=false;
    /**
     * Becomes true after a successful load; setLocationState then skips reloading when sharing is
     * switched on again.
     */
    public boolean isreadcontact=false;
    /** 권한 요청 시각 기록*/
    public long requestTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_location_setup);

        ImageButton returnbtn=(ImageButton)findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(new OnClickListener(){
            public void onClick(View view)
            {
                finish();
            }
        });

        nocontact=(TextView)findViewById(R.id.nocontact);
        nocontact.setVisibility(View.GONE);

        /** Clears the member list */
        clearbtn=(Button)findViewById(R.id.clearbtn);
        clearbtn.setOnClickListener(new OnClickListener() {
             public void onClick(View v) {
                    // Only shows a yes/no confirmation box; nothing is deleted in this handler.
                    ContactHelper.showMessageBox(LocationSetup.this,LocationSetup.this.getString(R.string.MessageTitle),LocationSetup.this.getString(R.string.confirm) + LocationSetup.this.getString(R.string.Disableallmenber)+"?",""+getString(R.string.button_yes),getString(R.string.button_no),0,"",0);
            }
        });

        listview=(ListView)findViewById(R.id.listView1);
        listlayout=(RelativeLayout)findViewById(R.id.listlayout);

        /** 위치안전위에서 누른다*/
        locationbtn=(ImageButton)findViewById(R.id.locationbtn);
        locationbtn.setOnClickListener(new OnClickListener(){
            public void onClick(View view)
            {
                // The tag holds the current state that setLocationView wrote; "0" flips to "1",
                // and any other value flips to "0".
                String str=view.getTag().toString();

                String strnew="";
                if (str.equals("0"))
                    strnew="1";
                else
                    strnew="0";

                // setLocationState can refuse and return false; the tag and icon then keep the old
                // state.
                setLocationState(strnew);
            }
        });
        hint=(TextView)findViewById(R.id.textView2);

        searchlayout=(RelativeLayout)findViewById(R.id.searchlayout);
        // The search bar starts hidden; searchbtn toggles it between visible and gone.
        searchlayout.setVisibility(View.GONE);

        searchbtn=(ImageButton)findViewById(R.id.searchbtn);
        searchbtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(searchlayout.getVisibility() == View.VISIBLE){
                    searchlayout.setVisibility(View.GONE);
                }else{
                    searchlayout.setVisibility(View.VISIBLE);
                }
            }
        });
        ImageButton clearSearchButton = (ImageButton)findViewById(R.id.ImageButton01);
        clearSearchButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, so the list reloads without a filter
                // after the debounce delay.
                searchtext.setText("");
            }
        });

        searchtext=(EditText)findViewById(R.id.searchtext);
        searchtext.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Keystrokes while a load is already pending are absorbed, because the load reads
                // the text only when it runs.
                if (!issearch)
                {
                    issearch=true;
                    mHandler.postDelayed(runnable, 1000);
                }
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before,int count) {}
        });

        db = new DbHelper();

        adapter= new LocationAdapter();//어댑터 할당
        listview.setAdapter(adapter);

        // An empty value means nothing was ever saved and is treated as off.
        String locationstat=SettingsStore.getSetting(2);
        if (locationstat.equals(""))
            locationstat="0";
        if (locationstat.equals("1"))
        {
            Boolean ispermission=true;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions =null;
                permissions=new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_CONTACTS,Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS};
                // With isPermissionTest true this only checks and shows no dialog. If any
                // permission is missing, the screen shows off, but the stored setting is not
                // changed.
                ispermission=requestPermissionsIfNeeded(permissions,true,MY_PERMISSIONS_REQUEST_ALL_PERMISSION);
            }
            if (!ispermission)
                locationstat="0";
            if (locationstat.equals("1"))
                mHandler.postDelayed(runnable, 100);
        }
        setLocationView(locationstat);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // 11 is the last argument passed to the permission message boxes below; this branch
            // opens this app's details page in system settings.
            if (resultCode==11)
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:"+getPackageName()));
                startActivityForResult(intent,12);
            }else if (resultCode==20000){
                //全部关闭功能
                db.ensureOpen();
                // Each table is created if missing before its delete, so emptying works on a fresh
                // database too; ensureOpen runs before each block.
                DbHelper.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                DbHelper.db.execSQL("delete from locationmenber" );
                db.ensureOpen();
                DbHelper.db.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
                DbHelper.db.execSQL("delete from locationlist");
                // Clears the in-memory flags so the list matches the emptied table without
                // reloading contacts.
                for (int i=0;i<contacts.size();i++)
                    contacts.get(i).selected=false;
                adapter.notifyDataSetChanged();

            }




        } catch(Exception ex) {
            // Any failure here is only printed, and the screen stays as it is.
            ex.printStackTrace();
        }
    }

    /**
     * Returns false when READ_CONTACTS is missing (a request is made and code 10 reloads once it
     * is granted) or when the loader returns null. It returns true otherwise, even for an empty
     * list.
     */
    public final boolean loadContacts() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions =null;
            permissions=new String[] {Manifest.permission.READ_CONTACTS};
            boolean ispermission=requestPermissionsIfNeeded(permissions,false,MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            if (!ispermission)
                    return false;
        }

        String[] alldatas = null;
        // Gathers the stored member numbers in query order; alldatas stays null when the table has
        // no rows.
        Cursor cursor = db.query("create table if not exists locationmenber(ID integer primary key,phoneNumber text)", "select phoneNumber from locationmenber");
        if (cursor.getCount()>0) {
            alldatas = new String[cursor.getCount()];
            int indx=0;
            while (!cursor.isAfterLast()){
                String phonenumber=cursor.getString(cursor.getColumnIndex("phoneNumber"));
                alldatas[indx]=phonenumber;
                indx++;
                cursor.moveToNext();
            }
        }
        cursor.close();
        nocontact.setVisibility(View.GONE);
        ContactLoader loader = new ContactLoader();
        String search=searchtext.getText().toString();
        // The search text and the stored numbers go to ContactLoader, and its result becomes the
        // new list.
        contacts = loader.loadContacts(LocationSetup.this,search,alldatas);

        // A null result counts as a failed read: the list is emptied and a message is shown.
        if (contacts==null) {
            contacts = new ArrayList<ContactLoader.ContactItem>();
            nocontact.setVisibility(View.VISIBLE);
            nocontact.setText(getString(R.string.read_contacts_no));
            adapter.notifyDataSetChanged();
            return false;
        }else{
            if (contacts.size()==0)
            {
                nocontact.setVisibility(View.VISIBLE);
                // The empty-list message depends on whether a search is active.
                nocontact.setText(getString(search.length()>0?R.string.nofind:R.string.nocontact));
            }
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * removeCallbacks drops any other pending post of this runnable. For example, a keystroke at
     * 50 ms queues a run for 1050 ms, and the startup run at 100 ms cancels it after loading with
     * the current text.
     */
    public Runnable runnable = new Runnable() {
        public void run() {
            isreadcontact=loadContacts();
            issearch=false;
            mHandler.removeCallbacks(runnable);
        }
    };

    /**
     * Request codes that onRequestPermissionsResult tells apart: 10 reloads contacts, and 30
     * retries switching sharing on.
     */
    private final int MY_PERMISSIONS_REQUEST_ALL_PERMISSION=0;
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS=10;
    private final int MY_PERMISSIONS_REQUEST_SETTING_PERMISSION=30;

    /**
     * Returns true only when every listed permission is granted. Otherwise it returns false and,
     * unless isPermissionTest is set, asks only for the missing ones. Example: with fine location
     * granted and coarse missing, only coarse is requested.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean requestPermissionsIfNeeded(String[] permissions,boolean isPermissionTest,int requestcode)
    {
        List<String> arrReqPer =new ArrayList<>();
        for(String per : permissions){
            // Collects the permissions not yet granted.
            if(checkSelfPermission(per)== PackageManager.PERMISSION_GRANTED)
            {
            }else{
                arrReqPer.add(per);
            }
        }
        // All permissions granted
        if(arrReqPer.size() == 0){
            return true;
        }else{

            if (!isPermissionTest)
            {
                permissions = new String[arrReqPer.size()];
                arrReqPer.toArray(permissions);
                // Stamped just before the request; onRequestPermissionsResult turns it into
                // elapsed time.
                requestTime=System.currentTimeMillis();
                requestPermissions(permissions, requestcode);
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the request time stored in requestTime into the elapsed milliseconds between the
        // request and this result.
        requestTime=System.currentTimeMillis()-requestTime;
        // Results for other request codes fall through and do nothing.
        switch(requestCode){
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:{
                //동의되면
                if(allGranted(grantResults)){
                    loadContacts();
                }else {
                    // Entered when at least one of the permissions reports no rationale, for
                    // example one the user blocked from being asked again.
                    if (!allShouldShowRationale(permissions))
                    {
                        //요청 후 800ms 이내에 거부된 경우에만 설정 안내를 보여준다
                        // A denial with no rationale is followed by the settings prompt only when
                        // the result arrives within 800 ms of the request; a slower answer skips
                        // the prompt.
                        if (requestTime>=800)
                            break;
                        ContactHelper.showMessageBox(LocationSetup.this,LocationSetup.this.getString(R.string.MessageTitle),LocationSetup.this.getString(R.string.locationsetup_no),LocationSetup.this.getString(R.string.setpermission),"\u53d6\u6d88",1,"",11);
                    }
                }
                // Ends the case; break and return have the same effect here.
                return;
            }
            case MY_PERMISSIONS_REQUEST_SETTING_PERMISSION: {
                if(allGranted(grantResults)){
                    // A grant re-runs the switch-on flow, which then checks the next permission
                    // group, so each group gets its own request round.
                    setLocationState("1");
                }else {
                    if (!allShouldShowRationale(permissions))
                    {
                        if (requestTime>=800)
                            break;
                        ContactHelper.showMessageBox(LocationSetup.this,LocationSetup.this.getString(R.string.MessageTitle),LocationSetup.this.getString(R.string.locationsetup_no),LocationSetup.this.getString(R.string.setpermission),"\u53d6\u6d88",1,"",11);
                    }
                }
                return;
            }
        }
    }




    /**
     * Also acts as the click listener for every row's checkbox; the row position travels in the
     * checkbox tag.
     */
    public class LocationAdapter extends BaseAdapter implements OnClickListener{
        public LayoutInflater inflater = null;

        public LocationAdapter() {
            inflater = (LayoutInflater)getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        }

        @Override
        public int getCount() {
            // Reads contacts directly, so every replacement or change of the list must be followed
            // by notifyDataSetChanged.
            return contacts.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position, not the contact item.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the cached holder. The listener and text sizes are set only when
            // a row is inflated, while the tag and contents are set again on every bind.
            if ( convertView == null ) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_location_item, null );
                holder.rowlayout = (RelativeLayout) convertView.findViewById(R.id.rowlayout);
                holder.photo =(ImageView)convertView.findViewById(R.id.photo);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.phone = (TextView)convertView.findViewById( R.id.phone );
                holder.checkbox=(CheckBox)convertView.findViewById(R.id.CheckBox1);
                // Sizes come from AppSettings.getTextSize with offsets -8 for the name and -6 for
                // the number.
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppSettings.getTextSize(-8));
                holder.phone.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppSettings.getTextSize(-6));
                holder.checkbox.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.name.setText(contacts.get(position).name);
            holder.phone.setText(contacts.get(position).number);
            holder.checkbox.setTag(position);
            Drawable bm=ContactHelper.loadContactPhoto(contacts.get(position).contactId,contacts.get(position).number,contacts.get(position).photoId);
            // Visibility is set in both branches because a recycled row may still show the
            // previous contact's photo state.
            if (bm==null){
                holder.photo.setVisibility(View.GONE);
            }else{
                holder.photo.setImageDrawable(bm);
                holder.photo.setVisibility(View.VISIBLE);
            }

            holder.checkbox.setChecked(contacts.get(position).selected);
            // Selected rows get the FFFFCC color resource and the others get white, matching the
            // checkbox.
            if (contacts.get(position).selected) {
                holder.rowlayout.setBackgroundResource(R.color.FFFFCC);
            }else {
                holder.rowlayout.setBackgroundResource(R.color.white);
            }
            return convertView;
        }

        @Override
        public void onClick(final View view) {
            // The tag is the Integer position set in getView.
            final int pos=Integer.parseInt(view.getTag().toString());
            int id=view.getId();
            if (id==R.id.CheckBox1){
                String phonenumber=contacts.get(pos).number;
                boolean ischeck=((CheckBox) view).isChecked();
                if (ischeck)
                {
                    // Counts the stored members, so contacts hidden by a search count too. With
                    // three stored, the new check is refused, so at most three can be selected.
                    // The click has already ticked the box, so it is unticked again.
                    Cursor all = db.query("create table if not exists locationmenber(ID integer primary key,phoneNumber text)", "select ID from locationmenber");
                    int storedCount=all.getCount();
                    all.close();
                    if (storedCount>=3) {
                        ContactHelper.showMessageBox(LocationSetup.this, LocationSetup.this.getString(R.string.MessageTitle), LocationSetup.this.getString(R.string.maxcontact), "", "", 1, "", 0);
                        ((CheckBox) view).setChecked(false);
                        return;
                    }
                }

                String sqlparam="";
                if (ischeck) {
                    // One space-stripped comparison is made per normalized variant, joined with
                    // "or". Two variants give "select id from locationmenber where
                    // REPLACE(phoneNumber,' ','') =? or REPLACE(phoneNumber,' ','') =?" with both
                    // variants as arguments.
                    String[] strarr=ContactHelper.normalizeNumbers(phonenumber);
                    for (int i=0;i<strarr.length;i++)
                    {
                        if (!sqlparam.isEmpty())
                        {
                            sqlparam=sqlparam + " or ";
                        }
                        sqlparam=sqlparam + " REPLACE(phoneNumber,' ','') =?";
                    }
                    sqlparam="select id from locationmenber where " + sqlparam;
                    Cursor cursor = db.queryWithArgs("create table if not exists locationmenber(ID integer primary key,phoneNumber text)", sqlparam,strarr);
                    int recnum=cursor.getCount();
                    cursor.close();

                    // Inserts only when no variant matches, so a number is stored once; the raw
                    // contact number is what gets saved.
                    if (recnum<=0)
                    {
                        String insertSql="insert into locationmenber (phoneNumber) values (?)";
                        String[] datas=new String[]{phonenumber};
                        db.ensureOpen();
                        DbHelper.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                        DbHelper.db.execSQL(insertSql,datas);
                    }
                }else{
                    // The delete removes every row that matches any variant, so differences in
                    // spacing or format still unselect the member.
                    String[] strarr=ContactHelper.normalizeNumbers(phonenumber);
                    for (int i=0;i<strarr.length;i++)
                    {
                        if (!sqlparam.isEmpty())
                        {
                            sqlparam=sqlparam + " or ";
                        }
                        sqlparam=sqlparam + " REPLACE(phoneNumber,' ','') =?";
                    }
                    sqlparam="delete from locationmenber where " + sqlparam;
                    db.ensureOpen();
                    DbHelper.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                    DbHelper.db.execSQL( sqlparam,strarr);
                }
                // The in-memory flag follows the database write, and the refresh repaints the row
                // highlight.
                contacts.get(pos).selected=ischeck;
                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        contacts.clear();

        mHandler.removeCallbacks(runnable);

        db.checkOpen();
        db=null;

    }

    /**
     * Caches one row's child views so getView skips findViewById on recycled rows.
     */
    public static class ViewHolder{
        public RelativeLayout rowlayout;
        public TextView name;
        public TextView phone;
        public ImageView photo;
        public CheckBox checkbox;
    }

    /**
     * A denied entry gives false; an empty array counts as all granted.
     */
    public final boolean allGranted(int[] grantResults) {
        for (int gr : grantResults) {
            if (gr == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }


    /**
     * One permission without a rationale gives false; an empty array gives true.
     */
    public final boolean allShouldShowRationale(String[] permissions) {
        for (String p : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                return false;
            }
        }
        return true;
    }

    // Sets the location sharing state
    public final boolean setLocationState(String newstat)
    {
        // Groups are checked in a fixed order: location, then contacts, then SMS. The first group
        // with a missing permission is requested and the method returns false; code 30 resumes the
        // flow once that group is granted.
        if (newstat.equals("1")) {
            // Turning location sharing on needs the location, contacts and SMS permissions.
            Boolean ispermission=true;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions =null;
                permissions=new String[] {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
                ispermission=requestPermissionsIfNeeded(permissions,false,MY_PERMISSIONS_REQUEST_SETTING_PERMISSION);
                if (!ispermission)
                    return false;
                permissions=new String[] {Manifest.permission.READ_CONTACTS};
                ispermission=requestPermissionsIfNeeded(permissions,false,MY_PERMISSIONS_REQUEST_SETTING_PERMISSION);
                if (!ispermission)
                    return false;
                permissions=new String[] {Manifest.permission.READ_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.SEND_SMS};
                ispermission=requestPermissionsIfNeeded(permissions,false,MY_PERMISSIONS_REQUEST_SETTING_PERMISSION);
                if (!ispermission)
                    return false;
            }
            // Status 0 opens the location source settings and shows a message, and -1 shows a
            // different message. Both return without saving, and any other value continues.
            int ret=LocationHelper.getLocationStatus(LocationSetup.this);
            if (ret==0){    //GPS功能没设置，跳转到设置页面.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,1);
                ContactHelper.showMessageBox(LocationSetup.this,LocationSetup.this.getString(R.string.MessageTitle),LocationSetup.this.getString(R.string.enabledlocation),"","",1,"",0);
                return false;
            }else if (ret==-1){
                ContactHelper.showMessageBox(LocationSetup.this,LocationSetup.this.getString(R.string.MessageTitle),LocationSetup.this.getString(R.string.nolocation),"","",1,"",0);
                return false;
            }
        }

        /** 위치안전 설정상태 저장*/
        SettingsStore.setSetting(newstat,2);

        // Switching off saves "0" without any permission or location checks.
        setLocationView(newstat);
        if (newstat.equals("1")) {
            // Contacts are loaded only on the first successful switch-on; later toggles reuse the
            // list.
            if (!isreadcontact)
                isreadcontact=loadContacts();
        }
        return true;
    }

    public final void setLocationView(String newstat)
    {
        // The button's click handler reads this tag to decide the next state.
        locationbtn.setTag(newstat);
        if (newstat.equals("0"))
        {
            locationbtn.setImageResource(R.drawable.noselect);
            listlayout.setVisibility(View.GONE);
            hint.setText(getString(R.string.locationmarke));
        }else{
            locationbtn.setImageResource(R.drawable.select);
            listlayout.setVisibility(View.VISIBLE);
            String locationmarke=getString(R.string.locationmarke);
            // Off shows the whole locationmarke text, and on shows only the part before its first
            // "\n" (the whole text if there is no newline).
            String[] strarr=locationmarke.split("\n");
            hint.setText(strarr[0]);
        }
    }



}
