/*
 * Lets the user pick one of three phone sounds and turn two speech read-out options on or off,
 * saving each choice as soon as it is made. The radio group writes the chosen button's tag as
 * selindex into a phonesound SQLite table, and onCreate reads that value back to check the
 * matching button and to show or hide configButton. The two check boxes write settings 36 and 37
 * through SettingsStore. Turning on the call read-out box first checks the phone-state and
 * call-log permissions. That check can lead to a message box, a runtime request or the app-details
 * settings screen, and their answers come back through onRequestPermissionsResult and
 * onActivityResult to finish enabling the box or to resync it.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;

import java.util.ArrayList;
import java.util.List;

public class Setupsound extends Activity implements View.OnClickListener {
    /**
     * Holds the last selected sound index, taken from the checked button's tag or from the stored
     * selindex; only the value 2 can make configButton visible.
     */
    public int soundIndex = 0;
    public Button configButton;
    public CheckBox contactSpeechBox;
    public CheckBox callSpeechBox;
    public RadioButton rb0;
    public RadioButton rb1;
    public RadioButton rb2;
    /**
     * Holds the time at which checkAndRequestPermissions sent a request;
     * onRequestPermissionsResult then overwrites it with the elapsed milliseconds.
     */
    public long requestTime = 0;
    public RelativeLayout otherLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setupsound);
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {//设置返回按键事件
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RadioGroup rg= findViewById(R.id.radioGroup1);
        rb0= findViewById(R.id.radio0);
        rb1 = findViewById(R.id.radio1);
        rb2 = findViewById(R.id.radio2);
        configButton= findViewById(R.id.button1);
        otherLayout = findViewById(R.id.othersoundsetlayout);

        // rb2 starts hidden, so the visibility checks after each configButton update keep it hidden
        // even when the stored index is 2.
        rb2.setVisibility(View.INVISIBLE);
        configButton.setVisibility(View.INVISIBLE);

        // The reorder-to-front flag brings an existing Configsound instance in the task forward
        // instead of stacking a new one.
        configButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myIntent.setClass(Setupsound.this, Configsound.class);
                Setupsound.this.startActivity(myIntent);
            }
        });


        //注册RadioButton事件
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //找到选中的radiobutton
                RadioButton rb;
                // Any id other than rb0's or rb1's falls through to rb2, so the tag read below
                // comes from rb2.
                if(checkedId == rb0.getId())
                    rb = rb0;
                else if(checkedId == rb1.getId())
                    rb = rb1;
                else
                    rb = rb2;

                // The tag must parse as an integer, or Integer.valueOf throws
                // NumberFormatException.
                soundIndex =  Integer.valueOf(rb.getTag().toString()) ;
                configButton.setVisibility(soundIndex==2?View.VISIBLE:View.INVISIBLE);
                if(rb2.getVisibility()!=View.VISIBLE)
                    configButton.setVisibility(View.INVISIBLE);

                DbHelper mySqliteOpenHelper = new DbHelper();//获取数据库控制类的对象
                String sql="";
                //执行数据查询
                Cursor cursor = mySqliteOpenHelper.query("create table if not exists phonesound(ID integer primary key,selindex integer)","select selindex from phonesound");
                if(cursor.getCount()>0){
                    sql="update phonesound set selindex=?";
                }
                else{
                    sql="insert into phonesound (selindex) values (?)";
                }
                cursor.close();

                // The write goes through the static DbHelper.db after ensureOpen, and the create
                // is repeated so the table exists before the statement runs.
                mySqliteOpenHelper.ensureOpen();
                DbHelper.db.execSQL("create table if not exists phonesound(ID integer primary key,selindex integer)");
                // soundIndex is bound as a string argument, and SQLite type affinity stores it as
                // an integer in the selindex column.
                DbHelper.db.execSQL(sql, new String[]{String.valueOf(soundIndex)});
                mySqliteOpenHelper.checkOpen();
            }
        });

        DbHelper mySqliteOpenHelper = new DbHelper();//获取数据库控制类的对象
        //执行数据查询
        Cursor cursor = mySqliteOpenHelper.query("create table if not exists phonesound(ID integer primary key,selindex integer)","select selindex from phonesound");
        if(cursor.getCount()>0){
            soundIndex = cursor.getInt(0);
            // A stored value outside 0 to 2 checks nothing but still decides configButton's visibility.
            switch (soundIndex){
                case 0:
                    rb0.setChecked(true);
                    break;
                case 1:
                    rb1.setChecked(true);
                    break;
                case 2:
                    rb2.setChecked(true);
                    break;
            }
        }
        cursor.close();
        configButton.setVisibility(soundIndex==2?View.VISIBLE:View.INVISIBLE);
        if(rb2.getVisibility()!=View.VISIBLE)
            configButton.setVisibility(View.INVISIBLE);
        mySqliteOpenHelper.checkOpen();//关闭数据库

        findViewById(R.id.imageView).setVisibility(View.GONE);

        //点击设置是否显示通话信息
        contactSpeechBox =  findViewById(R.id.ttscontact);
        callSpeechBox =  findViewById(R.id.ttscometel);
        // With speechAvailable off, both boxes are forced off and disabled and get no listener, so
        // their stored settings are not touched.
        if(!AppSettings.speechAvailable){
            contactSpeechBox.setChecked(false);
            callSpeechBox.setChecked(false);
            contactSpeechBox.setEnabled(false);
            callSpeechBox.setEnabled(false);
            otherLayout.setVisibility(View.GONE);
        }
        else
        {
            contactSpeechBox.setOnClickListener(this);
            // Any stored value other than exactly "0" checks the contact box.
            String value = SettingsStore.getSetting(36);
            if(!value.equals("0"))//0什么也不选
            {
                contactSpeechBox.setChecked(true);
            }
            //点击电话声音
            callSpeechBox.setOnClickListener(this);
            // Setting 37 alone does not decide the call box; syncCallSoundCheckBox also looks at
            // setting 42 and at the permissions actually held.
            syncCallSoundCheckBox();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the start timestamp into the milliseconds the answer took.
        requestTime = System.currentTimeMillis() - requestTime;
        boolean isAllGranted = true;
        if(requestCode==1) {
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // 所有的权限都授予了
                setTelephoneSoundEnabled(true, false);
                return;
            } else {
                // 有权限没有通过
                boolean isCloseApp = true;
                // isCloseApp stays true only if a rationale should be shown for every permission.
                // One permission without a rationale clears it, and only then can the settings
                // screen be opened.
                for (String permission : permissions) {
                    boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (!b) {
                        isCloseApp = false;
                        break;
                    }
                }
                if (!isCloseApp) {
                    if (requestTime < 800) {//说明用户选择了禁止不再询问并且再次点击没有弹出框了，此时可以用户询问用户是否自已到设置中更改？
                        // Request code 2 brings the user back through onActivityResult, which
                        // resyncs the call box from settings and current permissions.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse(new StringBuilder("package:").append(getPackageName()).toString());
                        intent.setData(uri);
                        startActivityForResult(intent, 2);
                        return;
                    }
                }
                return;
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkAndRequestPermissions(String[] permissions, boolean isVerify, int requestCode) {
        List<String> permissionList = new ArrayList<String>();
        for(String s : permissions){
            if (checkSelfPermission( s) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(s);
            }
        }
        if (permissionList.size() == 0) {
            return true;
        } else {
            if(!isVerify) {
                String[] missing = new String[permissionList.size()];
                permissionList.toArray(missing);
                requestTime = System.currentTimeMillis();
                requestPermissions(missing, requestCode);
            }
            return false;
        }
    }
    // 按设置和实际权限刷新来电朗读选框
    public final void syncCallSoundCheckBox() {
        String value = SettingsStore.getSetting(37);
        if (value.equals("0"))//0什么也不选
            callSpeechBox.setChecked(false);
        else {
            if (SettingsStore.getSetting(42).equals("1")) {
                callSpeechBox.setChecked(true);
            } else if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
                if (checkAndRequestPermissions(permissions, true, 0)) {
                    callSpeechBox.setChecked(true);
                } else {
                    callSpeechBox.setChecked(false);
                }
            } else {
                callSpeechBox.setChecked(true);
            }
        }
    }
    /**
     * Unchecking writes "0" to setting 37 at once. Checking saves "1" only when setting 42 is "1",
     * the API level is below 23, or both permissions are held. Otherwise the box is unchecked, and
     * either a message box is shown (isPopupMsgBox, the click path) or permissions are requested,
     * and the method returns before anything is saved.
     */
    public final void setTelephoneSoundEnabled(boolean checked, boolean isPopupMsgBox) {
        if (!checked) { // 设置来电文本朗读
            SettingsStore.setSetting("0", 37);
        } else { // 注册来电文本朗读
            // 检测权限
            if (!SettingsStore.getSetting(42).equals("1") && Build.VERSION.SDK_INT >= 23) {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};
                if (!checkAndRequestPermissions(permissions, true, 0)) {
                    callSpeechBox.setChecked(false);
                    if (isPopupMsgBox) {
                        ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.callsound_tishi), getString(R.string.setpermission), "取消", 3, "", 1);
                        return;
                    } else {
                        // Only one request is sent per call: the first missing permission is asked
                        // for and the method returns, and the grant callback reruns this method to
                        // reach the next one.
                        if (!checkAndRequestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, false, 1)) {
                            return;
                        }
                        if (!checkAndRequestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, false, 1)) {
                            return;
                        }
                    }
                }
            }
            SettingsStore.setSetting("1", 37);
            callSpeechBox.setChecked(true);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                setTelephoneSoundEnabled(true, false);
                break;
            default:
                if (requestCode == 2) {
                    syncCallSoundCheckBox();
                }
                break;
        }
    }
    @Override
    public void onClick(View view) {
        // Both check boxes share this listener; when the click arrives, isChecked already holds
        // the toggled state.
        switch (view.getId()) {
            case R.id.ttscometel: {
                boolean checked = ((CheckBox) view).isChecked();
                setTelephoneSoundEnabled(checked, true);
                break;
            }
            case R.id.ttscontact: {
                boolean checked = ((CheckBox) view).isChecked();
                SettingsStore.setSetting(checked ? "1" : "0", 36);
                break;
            }
        }
    }
}
