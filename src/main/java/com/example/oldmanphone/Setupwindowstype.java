/*
 * Lets the user choose one of three background options and one of six highlight colours, saving
 * each choice in SettingsStore as settings 6 and 14 and setting AppSettings.backgroundChanged. The
 * three radio buttons form a group by hand: each listener saves its tag, unchecks the other two
 * and calls selectBackgroundOption. That method loads a preview into imageView once per activity,
 * from the saved screenimgae.jpg or from the wallpaper, and shows the colour row for options 1 and
 * 2. Two buttons fetch a new image, either the current wallpaper or a gallery picture; the gallery
 * picture is cropped to the screen's aspect ratio, and the image is shown and saved over
 * screenimgae.jpg. Reading storage is gated by a permission flow: a message box, runtime requests
 * with codes 10 and 11, and the app-details screen with codes 12 and 13, whose outcomes can
 * re-enter chooseBackgroundImage.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.ContactHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Setupwindowstype extends Activity {
    public RadioButton rb0;
    public RadioButton rb1;
    public RadioButton rb2;
    /**
     * Holds the request start time, then the elapsed milliseconds once onRequestPermissionsResult
     * runs.
     */
    public long requestTime = 0;
    /**
     * Tag string of the checked radio button, the same value written to setting 6; at startup its
     * parsed value picks the option to restore.
     */
    public String optionTag;
    public RelativeLayout backLayout;
    public RelativeLayout colorLayout;
    public ImageButton bt1;
    public ImageButton bt2;
    public ImageButton bt3;
    public ImageButton bt4;
    public ImageButton bt5;
    public ImageButton bt6;
    /**
     * Its tag serves as a loaded flag: it is null until selectBackgroundOption or a gallery pick
     * has put a preview in it.
     */
    public ImageView imageView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setupwindowstype);
        findViewById(R.id.returnbtn).setOnClickListener(new View.OnClickListener() {//设置返回按键事件
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        colorLayout = findViewById(R.id.colorlayout);
        backLayout = findViewById(R.id.backlayout);
        imageView = findViewById(R.id.backimage);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        rb0= findViewById(R.id.radio0);
        rb1 = findViewById(R.id.radio1);
        rb2 = findViewById(R.id.radio2);

        //注册RadioButton事件
        rb0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//设置RadioButton的选择监听
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each listener fires when its button is checked and when it is unchecked, but
                // only the checking side acts. The setChecked(false) calls on the other two
                // re-enter their listeners with b false, and those return at once.
                if(b){
                    // Setting 6 stores the tag, not the index, and at startup parseInt of that
                    // value picks the option. Each tag must therefore parse to the index passed to
                    // selectBackgroundOption here, or the restore checks a different button.
                    optionTag = compoundButton.getTag().toString();
                    SettingsStore.setSetting(optionTag,6);
                    AppSettings.backgroundChanged =1;
                    rb1.setChecked(false);
                    rb2.setChecked(false);

                    // selectBackgroundOption calls setChecked(true) on this already checked
                    // button, which changes nothing and fires no listener, then sets the colour
                    // row's visibility.
                    selectBackgroundOption(0);
                }
            }
        });
        //注册RadioButton事件
        rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//设置RadioButton的选择监听
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    optionTag = compoundButton.getTag().toString();
                    SettingsStore.setSetting(optionTag,6);
                    AppSettings.backgroundChanged =1;
                    rb0.setChecked(false);
                    rb2.setChecked(false);

                    selectBackgroundOption(1);
                }
            }
        });
        //注册RadioButton事件
        rb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {//设置RadioButton的选择监听
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    optionTag = compoundButton.getTag().toString();
                    SettingsStore.setSetting(optionTag, 6);
                    AppSettings.backgroundChanged = 1;
                    rb0.setChecked(false);
                    rb1.setChecked(false);

                    selectBackgroundOption(2);
                }
            }
        });


        // Type 0 fetches the wallpaper and type 1 opens the gallery. Clicks pass true, so a
        // missing permission leads to the message box rather than a direct request.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseBackgroundImage(0, true);
            }
        });
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseBackgroundImage(1, true);
            }
        });

        // An empty setting falls back to "0"; any other non-numeric value makes parseInt throw.
        // The listeners are registered first, so the restore below fires one of them if that
        // button was unchecked. That rewrites setting 6 and sets AppSettings.backgroundChanged to 1 even
        // when nothing changes.
        String myString = SettingsStore.getSetting(6);
        //判断当前值是否为空，如果为空将0赋值给变量
        if (myString.equals("")) {
            myString = "0";
        }
        optionTag = myString;
        selectBackgroundOption(Integer.parseInt(optionTag));


        // Each colour button stores its own number, 1 to 6, in setting 14 and highlights itself.
        bt1 = findViewById(R.id.colorbtn1);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("1",14);
                highlightColorButton(1);
            }
        });

        bt2 = findViewById(R.id.colorbtn2);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("2",14);
                highlightColorButton(2);
            }
        });

        bt3 = findViewById(R.id.colorbtn3);
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("3",14);
                highlightColorButton(3);
            }
        });

        bt4 = findViewById(R.id.colorbtn4);
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("4",14);
                highlightColorButton(4);
            }
        });

        bt5 = findViewById(R.id.colorbtn5);
        bt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("5",14);
                highlightColorButton(5);
            }
        });

        bt6 = findViewById(R.id.colorbtn6);
        bt6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsStore.setSetting("6",14);
                highlightColorButton(6);
            }
        });

        // An empty setting defaults to colour 1. Restoring a valid colour also sets
        // backgroundChanged to 1, while a number outside 1 to 6 clears every highlight and leaves
        // the flag alone.
        String strColor = SettingsStore.getSetting(14);
        if(strColor.isEmpty())strColor="1";
        highlightColorButton(Integer.parseInt(strColor));
    }
    /**
     * Only checks the storage permission and never requests it. With the permission it takes the
     * system wallpaper, otherwise the bundled back4 drawable. A bitmap larger than the screen in
     * both dimensions is cut to a screen-sized piece, centred horizontally and taken from the top.
     * For example, a 1440x2560 wallpaper on a 1080x1920 screen is cut at x (1440-1080)/2 = 180, y
     * 0, size 1080x1920. The result is shown and saved as screenimgae.jpg.
     */
    public final void loadWallpaperBackground()
    {
        // The do/while(false) block lets break jump to the end when no bitmap was obtained.
        do {
            try {
                Bitmap bitmap=null;
                boolean hasPermission = true;
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] permissions = new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    };
                    hasPermission = checkAndRequestPermissions(permissions,true,0);
                }
                if (hasPermission) {
                    WallpaperManager myWallManager = WallpaperManager.getInstance(Setupwindowstype.this);
                    // 获得系统当前壁纸的缩略图
                    Drawable mdDrawable = myWallManager.getDrawable();
                    // Any exception here or below, including a wallpaper drawable that is not a
                    // BitmapDrawable, is caught and ends the load without any change.
                    bitmap = ((BitmapDrawable)mdDrawable).getBitmap();
                }
                else{
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back4);
                }
                if(bitmap==null)
                    break;
                if (bitmap.getWidth() > ContactHelper.screenWidth && bitmap.getHeight() > ContactHelper.screenHeight) {
                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - ContactHelper.screenWidth) / 2, 0, ContactHelper.screenWidth, ContactHelper.screenHeight);
                }
                imageView.setImageBitmap(bitmap);
                ContactHelper.saveBitmap(bitmap, AppSettings.photoDir, "screenimgae.jpg");
            } catch (Exception e) {
            }
        } while (false);
    }
    @SuppressLint("ResourceAsColor")
    public final void highlightColorButton(int iColor){
        // Every button is reset first, so at most one stays highlighted.
        bt1.setBackgroundColor(android.R.color.transparent);
        bt2.setBackgroundColor(android.R.color.transparent);
        bt3.setBackgroundColor(android.R.color.transparent);
        bt4.setBackgroundColor(android.R.color.transparent);
        bt5.setBackgroundColor(android.R.color.transparent);
        bt6.setBackgroundColor(android.R.color.transparent);
        ImageButton bt;
        switch (iColor){
            case 1:
                bt = bt1;
                break;
            case 2:
                bt = bt2;
                break;
            case 3:
                bt = bt3;
                break;
            case 4:
                bt = bt4;
                break;
            case 5:
                bt = bt5;
                break;
            case 6:
                bt = bt6;
                break;
            default:
                return;
        }
        bt.setBackgroundResource(R.color.red);
        // Only a number from 1 to 6 gets this far and marks the background as changed.
        AppSettings.backgroundChanged =1;
    }
    /**
     * The preview is loaded only while imageView's tag is null, and the tag is set to "1" once
     * loadWallpaperBackground returns, so later calls skip loading. Options other than 0 to 2 load
     * the preview but check no button and leave the colour row as it is.
     */
    public final void selectBackgroundOption(int option) {
        if(imageView.getTag() == null) {
            do {
                try {
                    Drawable drawable = null;
                    File myFile = new File(AppSettings.photoDir + "/screenimgae.jpg");
                    //判断当前文件是否存在返回给给定文件一个抽象的路径名，和是否是hi文件
                    if (myFile.isFile() && myFile.exists()) {
                        drawable = Drawable.createFromPath(AppSettings.photoDir + "/screenimgae.jpg");
                        imageView.setImageDrawable(drawable);
                    } else {//如果保存的图片不存在的话使用系统自带图片
                        // When this load succeeds it also writes screenimgae.jpg, so later loads
                        // can read from the file.
                        loadWallpaperBackground();
                    }
                    imageView.setTag("1");
                } catch (Exception e) {
                }
            }while(false);
        }
        // Option 0 hides the colour row, and options 1 and 2 show it.
        switch (option) {
            case 0:
                rb0.setChecked(true);
                colorLayout.setVisibility(View.GONE);
                break;
            case 1:
                rb1.setChecked(true);
                colorLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                rb2.setChecked(true);
                colorLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Request 1 is the gallery pick: the picture is decoded from the returned URI, cropped about
     * its centre to the screen's aspect ratio, and capped at twice the screen size in the kept
     * dimension. It is then shown, marked loaded and saved as screenimgae.jpg. Any failure leaves
     * the preview unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1){

            if(data==null)return;
            Bitmap bitmap=null;
            try {

                Uri myUri = data.getData();//获得uri地址
                try {
                    InputStream in = this.getContentResolver().openInputStream(myUri);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                }

                do {
                    if (bitmap == null)
                        break;
                    int iBitmapWidth;
                    int iBitmapHeight;
                    float fWidthZoom = bitmap.getWidth() + 0.0f;
                    fWidthZoom = fWidthZoom / ContactHelper.screenWidth;
                    float fHeightZoom = bitmap.getHeight() + 0.0f;
                    fHeightZoom = fHeightZoom / ContactHelper.screenHeight;
                    // A relatively wider picture keeps its height and trims its width. For
                    // example, a 3000x2000 photo on a 1080x1920 screen gives a width zoom of 2.78
                    // and a height zoom of 1.04, so the height stays 2000 (below 3840), the width
                    // becomes 1080*2000/1920 = 1125, and the cut starts at x 937, y 0.
                    if(fWidthZoom>=fHeightZoom){
                        if(bitmap.getHeight()>ContactHelper.screenHeight*2)
                            iBitmapHeight = ContactHelper.screenHeight*2;
                         else
                            iBitmapHeight = bitmap.getHeight();
                        iBitmapWidth = ContactHelper.screenWidth*iBitmapHeight/ContactHelper.screenHeight;
                    }
                    else{
                        if(bitmap.getWidth()>ContactHelper.screenWidth*2)
                            iBitmapWidth = ContactHelper.screenWidth*2;
                        else
                            iBitmapWidth = bitmap.getWidth();
                        iBitmapHeight = ContactHelper.screenHeight*iBitmapWidth/ContactHelper.screenWidth;
                    }
                    // Integer division gives zero for tiny pictures, for example a height of 1
                    // gives 1080*1/1920 = 0, and then the crop is skipped and the picture is used
                    // as decoded.
                    if(iBitmapWidth>0)
                        bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - iBitmapWidth) / 2, (bitmap.getHeight() - iBitmapHeight )/ 2, iBitmapWidth, iBitmapHeight);

                    imageView.setImageBitmap(bitmap);
                    imageView.setTag("1");
                    ContactHelper.saveBitmap(bitmap, AppSettings.photoDir, "screenimgae.jpg");
                } while (false);
            } catch (Exception e) {
            }
            return;
        }
        // Codes 12 and 13 come back from the app-details screen opened after a denial of request
        // 11 or 10. The permission is only checked here, and if it is now held, the matching image
        // source is retried without the popup.
        if(requestCode==12){
            boolean hasPermission=true;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
                hasPermission = checkAndRequestPermissions(permissions,true,0);
            }
            if(!hasPermission)return;
            chooseBackgroundImage(1,false);
            return;
        }
        else if(requestCode==13){
            boolean hasPermission=true;
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                };
                hasPermission = checkAndRequestPermissions(permissions,true,0);
            }
            if(!hasPermission)return;
            chooseBackgroundImage(0,false);
            return;
        }
        // Result codes 10 and 11 match the iWhat values that chooseBackgroundImage passes to the
        // message box: 10 retries the wallpaper and 11 the gallery.
        switch (resultCode)
        {
            case 10:
                chooseBackgroundImage(0,false);
                break;
            case 11:
                chooseBackgroundImage(1,false);
                break;
        }
    }
    /**
     * Handles only codes 10 and 11, the storage requests from chooseBackgroundImage; a full grant
     * retries the matching image source without the popup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        requestTime = System.currentTimeMillis() - requestTime;
        boolean isAllGranted = true;
        if(requestCode==10||requestCode==11){
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // 所有的权限都授予了
                if(requestCode==10)
                    chooseBackgroundImage(0,false);
                else if(requestCode==11)
                    chooseBackgroundImage(1,false);
                return;
            } else {
                // 有权限没有通过
                boolean isCloseApp = true;
                for (String permission : permissions) {
                    boolean b = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (!b) {
                        isCloseApp = false;
                        break;
                    }
                }
                if (!isCloseApp) {
                    if (requestTime < 800) {//说明用户选择了禁止不再询问并且再次点击没有弹出框了，此时可以用户询问用户是否自已到设置中更改？
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Maps denied request 10 to result code 13 and 11 to 12, so
                        // onActivityResult knows which source to retry after the settings screen.
                        int iPage=2;
                        if(requestCode==10){
                            iPage=13;
                        }
                        else if(requestCode==11){
                            iPage=12;
                        }
                        else return;
                        startActivityForResult(intent, iPage);
                    }
                }
                return;
            }
        }
    }
    /**
     * Returns true only when every listed permission is held. With isVerify false it also requests
     * the missing ones under iRequestCode and stamps requestTime, but still returns false.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkAndRequestPermissions(String[] permissions, boolean isVerify,int iRequestCode) {
        List<String> permissionList = new ArrayList<String>();
        for(String s : permissions){
            if (checkSelfPermission( s) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(s);
            }
        }
        if (permissionList.size() == 0) {
            return true;
        } else {
            //权限拒绝后，就需要在这进行相应的处理
            if(!isVerify) {
                String[] missing = new String[permissionList.size()];
                permissionList.toArray(missing);
                requestTime = System.currentTimeMillis();
                requestPermissions(missing, iRequestCode);
            }
            return false;
        }
    }

    /**
     * Checks each listed permission on its own without requesting it; below API 23 it always
     * returns true.
     */
    public final boolean hasStoragePermission() {
        if(Build.VERSION.SDK_INT>=23) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            for (int i = 0; i < permissions.length; i++) {
                if (!checkAndRequestPermissions(new String[]{permissions[i]}, true, 0)) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * iType 0 loads the wallpaper and iType 1 opens the gallery under request code 1; any other
     * value does nothing. When the storage permission is missing, the click path shows a message
     * box tagged 10 or 11, and the retry path requests the permission under that code and returns.
     */
    public final void chooseBackgroundImage(int iType,boolean isPopupMsgBox) {
        if(Build.VERSION.SDK_INT>=23) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            if (!hasStoragePermission()) {
                int iWhat= 10;
                if(iType==1){
                    iWhat=11;
                }
                if (isPopupMsgBox) {
                    ContactHelper.showMessageBox(Setupwindowstype.this, getString(R.string.MessageTitle), getString(R.string.write_external_storage_no_tishi), getString(R.string.setpermission), "取消", 3, "", iWhat);
                    return;
                } else {
                    // The permission is known to be missing here, so this always sends the request
                    // and returns false; the switch below runs only on a later call, from
                    // onRequestPermissionsResult.
                    if (!checkAndRequestPermissions(permissions, false, iWhat)) {
                        return;
                    }
                }
            }
        }
        switch (iType){
            case 0:
                loadWallpaperBackground();
                break;
            case 1:
                Intent galleryIntent  = new Intent(Intent.ACTION_PICK,null);
                //圖片資源
                galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult(galleryIntent,1);
                break;
        }
    }
}
