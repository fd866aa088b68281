/*
 * Shows the device's position on a map, with a marker and an accuracy circle. onCreate first
 * centres a fixed fallback point at zoom 3, then reads the single saved row of table "location"
 * and shows it at zoom 17, or inserts a default row if the table is empty. It then calls
 * locate(true). On API 23+ locate checks the location permissions and asks the user when they are
 * missing; otherwise it requests a fix from LocationHelper. A successful fix moves the camera,
 * redraws the marker and overwrites the saved row. Permission answers and returns from other
 * screens arrive through onRequestPermissionsResult and onActivityResult, which either retry
 * locate(false) or finish. The MapView is given the activity's lifecycle calls.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.calculator.DbHelper;
import app.calculator.ContactHelper;
import app.calculator.LocationHelper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class myLocation extends Activity {

    /**
     * Obtained from the MapView once in onCreate. Every camera, marker and circle call goes
     * through it.
     */
    public AMap mAMap;
    public ImageButton locationbtn;//定位按钮
    public Button mapTypebtn;//地图类型按钮
    public RelativeLayout progressLayout;
    public TextView addresstext;
    /**
     * marker is only non-null after showMarker has also set accuracyCircle, which is why
     * showMarker removes both whenever marker exists.
     */
    public Marker marker = null;//定位标志物
    public Circle accuracyCircle;
    /**
     * These four fields hold the fallback point or the saved fix read in onCreate. The location
     * callback works with its own parameters and never updates them.
     */
    public double latitude = 0.00;
    public double longitude = 0.00;
    public String locationname = "";
    public float accuracy = 0;
    public MapView mMapView = null;//地图
    /**
     * Holds the time a permission request was sent; onRequestPermissionsResult replaces it with
     * the elapsed milliseconds.
     */
    public long requestPermissionTime = 0;//授权需要的时间

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //=============初始化界面=============
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_location);

        //========进度圈========
        progressLayout=(RelativeLayout)findViewById(R.id.FrameLayout2);

        //========地址========
        addresstext=(TextView)findViewById(R.id.addresstext);
        addresstext.setVisibility(View.GONE);//地址隐藏

        //========重新授权定位========
        locationbtn=(ImageButton) findViewById(R.id.button2);
        // Passing true makes a missing permission show the explanatory message box rather than the
        // system prompt. locate hides this button until a location result arrives.
        locationbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocating(myLocation.this, true);
            }
        });

        //========返回========
        ImageButton returnbtn = (ImageButton) findViewById(R.id.returnbtn);//返回按钮
        returnbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                myLocation.this.finish();//
            }
        });

        //========普通地图、卫星地图切换========
        mapTypebtn= (Button) findViewById(R.id.setbtn);
        // Tag "1" means the normal map and "2" the satellite map. Each click switches type and
        // sets the button text to name the other choice.
        mapTypebtn.setTag("1");//标识地图类型
        mapTypebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag().toString().equals("1")){//切换
                    mAMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                    v.setTag("2");
                    mapTypebtn.setText(R.string.MapType1);
                }else {
                    mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
                    v.setTag("1");
                    mapTypebtn.setText(R.string.MapType2);
                }
            }
        });

        //=============地图定位=============
        mMapView = (MapView) findViewById(R.id.map);
        // MapView needs its lifecycle forwarded here, in onResume, in onPause, in
        // onSaveInstanceState and in onDestroy.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);//地图类型，先显示普通地图
            mAMap.getUiSettings().setScaleControlsEnabled(true);//比例尺
            mAMap.getUiSettings().setCompassEnabled(true);//指南针

            //=============读取上次定位数据=============
            latitude=35.926033158;
            longitude=108.2080686;
            accuracy=0;
            moveCameraTo(latitude, longitude, 3);//位置移动镜头

            DbHelper mydb = new DbHelper();
            String sqlCreateTable = "create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";//创建数据表
            // "limit 0,1" reads at most the first row. The update in locate has no WHERE clause
            // and rewrites every row, so the table effectively holds one fix.
            String strOrderSql = "select Latitude,Longitude,locationtime,Accuracy,locationname from location limit 0,1";//查询定位数据是否存在
            Cursor cursor=mydb.query(sqlCreateTable,strOrderSql);
            if (cursor.getCount()>0) {//定位存在
                latitude=cursor.getDouble(0);
                longitude=cursor.getDouble(1);
                accuracy=cursor.getFloat(3);
                locationname=cursor.getString(4);
                moveCameraTo(latitude, longitude, 17);//位置移动镜头
                // accuracy -1 would suppress the accuracy text. The empty address keeps the
                // address label hidden for a saved fix.
                showMarker(latitude, longitude, -1, locationname, "");
            }else{//定位不存在

                // locationname is not in the column list, so it stays NULL in the inserted row,
                // and myloc[4] fills the address column with an empty string.
                String[] myloc=new String[5];
                myloc[0] = String.valueOf(latitude);
                myloc[1] = String.valueOf(longitude);
                myloc[2] = "";//时间
                myloc[3] = String.valueOf(accuracy);
                myloc[4] = "";
                // DbHelper.db is used directly between ensureOpen and checkOpen, which is the same
                // pattern the location callback follows.
                mydb.ensureOpen();
                DbHelper.db.execSQL(sqlCreateTable);
                DbHelper.db.execSQL("insert into location (Latitude,Longitude,locationtime,Accuracy,address) values (?,?,?,?,?)", myloc);//保存定位
            }
            cursor.close();
            mydb.checkOpen();
        }
        // Runs on every creation, after any saved fix is drawn, so a new fix replaces the old
        // marker and the stored row when it arrives.
        locate(true);//开始定位
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the stored start time into elapsed time. For example, a request sent at 1000 ms
        // and answered at 1500 ms leaves 500.
        requestPermissionTime = System.currentTimeMillis() - requestPermissionTime;
        switch (requestCode) {
            case 10:
                boolean result = true;
                // A single denied entry makes result false. An empty grantResults array leaves it
                // true, which leads to another locate(false).
                for (int r : grantResults) {
                    if (r == PackageManager.PERMISSION_DENIED) {
                        result=false;
                        break;
                    }
                }
                if (result) {//授权后重新定位
                    locate(false);
                } else {//拒绝授权

                    boolean isRemind = true;//是否仍可再次申请授权
                    // For a permission that has just been denied, a false rationale means the
                    // system will not show its dialog again for that permission.
                    for (String per : permissions) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, per)) {
                            isRemind = false;
                            break;
                        }
                    }
                    if (!isRemind) {//记住了不在提示,这里还得考虑启动时间，有时候会系统会在启动权限直接权限结果提示
                        // An answer within 800 ms counts as one the system gave without showing a
                        // dialog, so the app settings page opens with request code 12 and the
                        // break skips finish(). For example, a denial after 300 ms opens settings,
                        // while one after 2000 ms closes the screen.
                        if (requestPermissionTime <= 800) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + this.getPackageName()));

                            startActivityForResult(intent,12);
                            break;
                        }
                    }
                    this.finish();
                }
                break;
            default:
                break;
        }
    }


    //==========开始定位==========
    public static void startLocating(myLocation location, boolean isrequest){
        // Static entry point that just forwards to the instance's locate.
        location.locate(isrequest);
    }

    //=================授权申请=================
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkAndRequestPermissions(String[] permissions,boolean checkOnly,int requestcode,String tishitext) {
        //未授权的权限
        List<String> permissionList = new ArrayList<String>();
        // Collects only the permissions not yet granted. An empty input array returns true at
        // once.
        for (String per : permissions) {
            if (this.checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(per);
            }
        }
        if (permissionList.size() == 0) {//未授权的权限为0，表示权限已经申请通过
            return true;
        } else {
            // Unless checkOnly is set, only the missing permissions are requested, and the send
            // time is recorded for onRequestPermissionsResult. The method still returns false
            // because the answer arrives later.
            if (!checkOnly) {//页面中主动申请权限
                String[] array = new String[permissionList.size()];
                permissionList.toArray(array);
                requestPermissionTime = System.currentTimeMillis();
                this.requestPermissions(array,requestcode);
                if (tishitext!=null) {

                    // 300 ms after the request, the Tishibox activity is started with the hint in
                    // extra "tishitext". REORDER_TO_FRONT brings an existing instance forward
                    // instead of stacking a new one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {//显示权限提示
                                Intent intent = new Intent(myLocation.this,Tishibox.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                intent.putExtra("tishitext",tishitext);//提示文字
                                myLocation.this.startActivity(intent);

                        }
                    }, 300);
                }

            }
        }
        return false;
    }
    //=================授权申请结束=================

    public final void locate(boolean isrequest) {

        // All three views are hidden before the permission checks. On the early returns below they
        // stay hidden, because only the location callback shows the button again.
        addresstext.setVisibility(View.GONE);//地址隐藏
        progressLayout.setVisibility(View.GONE);
        locationbtn.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 23) {
            if (!hasLocationPermission()) {//是否有定位权限
                // With isrequest true, a missing permission shows ContactHelper's message box and
                // returns without locating.
                if (isrequest) {

                    ContactHelper.showMessageBox(this,getString(R.string.MessageTitle),getString(R.string.location_no_tishi1),getString(R.string.setpermission),"取消",3,"",10);
                    return;

                } else {
                    // With isrequest false, the system permission request is sent directly, and
                    // the answer comes back in onRequestPermissionsResult with code 10.
                    String[] permission=new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};
                    if (!checkAndRequestPermissions(permission,false,10,getString(R.string.location_no_tishi1))) {
                        return;
                    }
                }
            }
        }

        progressLayout.setVisibility(View.VISIBLE);
        //==========定位==========
        LocationHelper.requestLocation(myLocation.this,false,new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(int type, double latitude,double longitude, float accuracy, String address) {//定位的回调函数
                // Every result type hides the spinner and restores the button before the type is
                // examined.
                progressLayout.setVisibility(View.GONE);
                locationbtn.setVisibility(View.VISIBLE);
                // Type 1 is handled as a fix. Types 0 and -1 and any other value each show a
                // different failure text in addresstext.
                switch (type) {
                    case 1:
                        moveCameraTo(latitude, longitude, 17);//位置移动镜头
                        showMarker(latitude, longitude, accuracy, "",address);

                        DbHelper mydb = new DbHelper();
                        // Because there is no WHERE clause, this update only saves something if
                        // onCreate has already put a row into the table.
                        String strOrderSql = "update location set Latitude=?,Longitude=?,locationtime=?,Accuracy=?,locationname=?,address=?";//更新定位数据
                        String[] myloc=new String[6];
                        myloc[0] = String.valueOf(latitude);
                        myloc[1] = String.valueOf(longitude);
                        // The time and location name are saved as empty strings, and only the
                        // address from the callback is kept.
                        myloc[2] = "";
                        myloc[3] = String.valueOf(accuracy);
                        myloc[4] = "";
                        myloc[5] = address;
                        // The table is created again if it is missing, so the update never runs
                        // against an absent table.
                        String sqlCreateTable = "create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";//创建数据表
                        mydb.ensureOpen();
                        DbHelper.db.execSQL(sqlCreateTable);
                        DbHelper.db.execSQL(strOrderSql, myloc);
                        mydb.checkOpen();
                        break;
                    case 0:
                        addresstext.setText(getString(R.string.location_fail)+","+getString(R.string.locationfail1));
                        addresstext.setVisibility(View.VISIBLE);
                        break;
                    case -1:
                        addresstext.setText(getString(R.string.location_fail)+","+getString(R.string.nolocation));
                        addresstext.setVisibility(View.VISIBLE);
                        break;
                    default:
                        addresstext.setText(getString(R.string.locationfail2));
                        addresstext.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

    }

    /**
     * Only checks and never prompts, because checkOnly is passed as true. It is always true below
     * API 23.
     */
    public final boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permission=new String[]{"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};
            return checkAndRequestPermissions(permission,true,10,null);
        }
        return true;
    }


    public final void moveCameraTo(double latitude, double longitude, int level) {//移动到地图地址

        LatLng ll = new LatLng(latitude,longitude);
        // A level of 17 gives a street-level view; onCreate uses 3 for a wide view.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,level));
    }

    public final void showMarker(double latitude, double longitude,float accuracy, String locationname, String address) {
        // Removing the old marker and circle first keeps at most one of each on the map.
        if (marker!=null) {//存在的话移除
            marker.remove();
            accuracyCircle.remove();
        }

        addresstext.setText("");
        addresstext.setVisibility(View.GONE);
        // An empty address skips the label entirely, so it stays hidden and empty while the marker
        // is still drawn.
        if (!address.equals("")) {
            try {
                String addtext="";
                // When ContactHelper.formatTime returns an empty string for locationname, the
                // label starts with a single space.
                if (ContactHelper.formatTime(locationname).isEmpty()) {
                    addtext=" ";
                }
                addtext+=address;
                // -1 means no accuracy is known. For example, with accuracy 25.0 the label becomes
                // the address, then the Accuracy string, then "25.0", then the meter string.
                if (accuracy!=-1) {
                    addtext += getString(R.string.Accuracy) + accuracy ;
                    addtext+=getString(R.string.meter);
                }

                addresstext.setText(addtext);
                addresstext.setVisibility(View.VISIBLE);
            }catch (Throwable e){

            }
        }


        LatLng latLng=new LatLng(latitude,longitude);
        MarkerOptions markerOption = new MarkerOptions().position(latLng).title("").snippet(null);//定位标识
        List<BitmapDescriptor> giflist=new ArrayList<BitmapDescriptor>();
        giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.location));

        markerOption.icons(giflist).period(50);//定位器
        marker = mAMap.addMarker(markerOption);



        //==========精度圈==========
        int strokeColor = Color.argb(10, 1, 1, 1);
        int fillColor = Color.argb(10, 1, 1, 1);
        // The radius is twice the reported accuracy in metres, so an accuracy of 20 draws a 40 m
        // circle.
        CircleOptions circleOptions=new  CircleOptions().center(latLng).radius(accuracy*2).strokeColor(strokeColor).fillColor(fillColor).strokeWidth(1);
        accuracyCircle=mAMap.addCircle(circleOptions);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled codes that don't retry fall through to finish(). An unknown request code returns
        // without closing the screen.
        switch (requestCode) {
            case 10://返回授权后继续执行
                // A result of 10 retries locate(false), which now sends the system permission
                // request.
                if (resultCode == 10) {
                    locate(false);
                    return;
                }
                break;
            case 11:
                // A result of 11 opens this app's system settings page, whose return is handled as
                // code 12.
                if (resultCode == 11) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));

                    startActivityForResult(intent, 12);
                    return;
                }
                break;
            case 12:
                // Coming back from the settings page, locate runs only if both permissions are now
                // granted; otherwise the screen closes.
                if (hasLocationPermission()){//已经授权
                    locate(false);
                    return;
                }
                break;
            default:
                return;
        }
        myLocation.this.finish();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }


}
