/*
 * Runs a launcher-style home screen. onCreate wires the fixed buttons, then either opens the
 * agreement screen under request 2 or calls initialize straight away. initialize prepares the app
 * database, builds a ViewPager of DesktopFragment pages, registers static callbacks and starts a
 * background service. The static pageCount and columnCount are recomputed by refreshPagerPages and
 * refreshBackground, and MainPagerAdapter reads them when it builds each page. Child screens
 * report back through onActivityResult, by request code or, for unmatched codes, by result code;
 * the torch and call flows share permission state with onRequestPermissionsResult.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calculator.AppSettings;
import app.calculator.DbHelper;
import app.calculator.DesktopFragment;
import app.calculator.NotificationCallback;
import app.calculator.SpeechHelper;
import app.calculator.StatusCallback;
import app.calculator.ContactHelper;
import app.calculator.UpdateChecker;
import app.io.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Most work happens on the main thread through lifecycle callbacks, the button listeners and the
 * shared handler; several fields are public or static so the wrapper methods and callback objects
 * can reach them.
 */
public class MainActivity extends FragmentActivity
{
    /**
     * dialCallNumber reads the number to dial from this button's view tag. The button is hidden on
     * pause, whenever the pager moves to another page, and after a call has been placed.
     */
    public ImageButton callButton;
    /**
     * Stays null until initialize starts the service, so onDestroy only stops a service that was
     * actually started.
     */
    public Intent phoneServiceIntent = null;
    /**
     * One handler is shared so that removeCallbacks can cancel a pending hide task when the prompt
     * or message is dismissed or shown again early.
     */
    public final Handler handler = new Handler();
    /**
     * Posted 5000 ms after the first back press on page 0 shows the exit prompt; the cancel button
     * and a second back press remove it first.
     */
    public Runnable hideExitTipTask = new Runnable()
    {
        @Override
        public void run()
        {
            exitTipLayout.setVisibility(View.INVISIBLE);
            handler.removeCallbacks(this);
        }
    };

    /**
     * Posted by showInfo, which cancels any earlier post, so the message always stays up for a
     * full 5000 ms after the latest call.
     */
    public Runnable hideInfoTask = new Runnable()
    {
        @Override
        public void run()
        {
            infoText.setVisibility(View.GONE);
            handler.removeCallbacks(this);
        }
    };

    public RelativeLayout mainLayout;
    public ViewPager viewPager;
    public MainPagerAdapter pagerAdapter;

    /**
     * Used here only to announce that the torch is on; its engine is prepared in initialize.
     */
    public SpeechHelper speechHelper = new SpeechHelper();
    /**
     * One small coloured view per page, rebuilt by refreshPagerPages only when there is more than
     * one page; finishUpdate recolours them when the current page changes.
     */
    public TextView[] pageIndicators;
    public LinearLayout indicatorLayout;
    public LinearLayout exitTipLayout;
    public TextView infoText, settingCountText;
    public ImageView ledImage;
    /**
     * Always at least 1; refreshPagerPages recomputes it from the programlist row count, and
     * getCount returns it directly.
     */
    public  static  int pageCount=1;
    /**
     * Starts at -1 so that the first finishUpdate always sees a change from the starting value.
     */
    public int currentPage=-1;
    /**
     * Holds the fragment most recently returned by getItem. Since ViewPager also builds
     * neighbouring pages, it can differ from the page on screen; result code 300 is forwarded to
     * it.
     */
    public static Fragment currentPageFragment;
    /**
     * Set to 3 or 2 by refreshBackground; page 0 holds columnCount*2 items and each later page
     * columnCount*3.
     */
    public static int columnCount=3;
    /**
     * lastAdTime mirrors setting 15 in milliseconds; adIntervalMs is rebuilt on each resume and
     * clamped to between 30 minutes and 10 hours.
     */
    public static long lastAdTime=0,adIntervalMs;
    /**
     * Non-null exactly while toggleFlash holds the camera, which only happens while the torch is
     * on; every off or failure path releases it and sets it back to null.
     */
    public Camera camera = null;
    /**
     * Blocks re-entry into toggleFlash while a toggle is in progress. It is set only after the
     * permission checks, so those early returns never leave it set.
     */
    public boolean torchBusy = false;
    /**
     * True while the agreement screen is pending. It suppresses the ad and update checks in
     * onResume and the overlay suggestion after settings close.
     */
    public boolean awaitingAgreement = false;
    public UpdateChecker updateChecker=null;
    /**
     * Camera preview needs a target before startPreview; this texture is created once in onCreate
     * and released in onDestroy.
     */
    public SurfaceTexture dummyTexture=null;
    /**
     * Holds the time a permission request was sent; onRequestPermissionsResult replaces it with
     * the elapsed milliseconds.
     */
    public long permissionRequestTime=0;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        ((Button)MainActivity.this.findViewById(R.id.exitbtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {finish();}
        });

        ((Button)MainActivity.this.findViewById(R.id.cancelexitbtn)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handler.removeCallbacks(hideExitTipTask);
                exitTipLayout.setVisibility(View.INVISIBLE);
            }
        });

        // The message line, update badge and exit prompt all start hidden; showInfo, the update
        // callback and the back key reveal them later.
        infoText = findViewById(R.id.infotext);
        infoText.setVisibility(View.GONE);
        settingCountText = findViewById(R.id.settingcount);
        settingCountText.setVisibility(View.GONE);
        exitTipLayout = (LinearLayout)findViewById(R.id.exittishilayout);
        exitTipLayout.setVisibility(View.INVISIBLE);

        // Hidden until something sets a tag and shows it; a click goes through the static wrapper
        // into dialCallNumber.
        callButton = findViewById(R.id.callbtn);
        callButton.setVisibility(View.INVISIBLE);
        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {onCallButtonClick(MainActivity.this); }
        });

        indicatorLayout = (LinearLayout) findViewById(R.id.linearLayout1);

        ((RelativeLayout)findViewById(R.id.tel_layout)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Request 18 returns to onActivityResult, which rebuilds the pages only when
                // AppSettings.desktopChanged was raised.
                Intent intent=new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(MainActivity.this, Mainphone.class);
                startActivityForResult(intent,18);
                overridePendingTransition(R.anim.in_from_left,R.anim.out);
            }
        });

        ((RelativeLayout)findViewById(R.id.setup_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Request 20 returns to onActivityResult, which applies desktop and background
                // changes and may suggest overlay permission once.
                Intent intent=new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(MainActivity.this, setting.class);
                startActivityForResult(intent,20);
                settingCountText.setVisibility(View.INVISIBLE);
            }
        });

        // The torch control is removed entirely on devices without a camera flash, so toggleFlash
        // is only reached from this click on devices that report one.
        RelativeLayout ledLayout=(RelativeLayout)findViewById(R.id.led_layout);
        ledImage = (ImageView)findViewById(R.id.led_image);
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
            ledLayout.setVisibility(View.GONE);
        else
        {
            ledLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // showError true makes a missing camera permission show a message box instead
                    // of requesting the permission straight away.
                    onTorchClick(MainActivity.this, true);
                }
            });
        }
        mainLayout = (RelativeLayout)MainActivity.this.findViewById(R.id.mainlayout);
        viewPager = (ViewPager)MainActivity.this.findViewById(R.id.viewPager);
        // ContactHelper is initialised before initialize runs, because initialize and later code
        // call into it, for instance for screen sizes and message boxes.
        ContactHelper.init(this);
        // Texture name 0 is passed only to obtain a preview target; nothing ever draws from this
        // texture.
        dummyTexture = new SurfaceTexture(0);

        // When setting 31 is not "1", the Agree screen is opened under request 2 and initialize is
        // deferred until that screen returns result code 2; otherwise setup runs at once.
        if(!SettingsStore.getSetting(31).equals("1"))
        {
            awaitingAgreement=true;
            Intent intent=new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(MainActivity.this, Agree.class);
            startActivityForResult(intent,2);
        }
        else
            initialize();
    }

    /**
     * Returns true only if every permission in required is already granted. With checkOnly it just
     * reports; otherwise it requests the missing ones under requestCode and still returns false,
     * because the answer arrives later in onRequestPermissionsResult. Example: CAMERA not granted
     * and checkOnly false, so the request goes out and false is returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean ensurePermissions(String[] required, boolean checkOnly, int requestCode, final String rationaleText)
    {
          ArrayList<String> toRequest = new ArrayList<String>();
          for (String permission : required)
          {  if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    toRequest.add(permission);
          }

          // An empty required array leaves toRequest empty, which counts as all granted.
          if (toRequest.size() == 0)
             return true;
          else if (!checkOnly)
          {
             String[] array = new String[toRequest.size()];
             toRequest.toArray(array);
             // Recorded just before the request so onRequestPermissionsResult can measure how long
             // the answer took.
             permissionRequestTime=System.currentTimeMillis();
             requestPermissions(array, requestCode);

             if(rationaleText!=null)
             {
                 // 300 ms after the request, a Tishibox screen carrying rationaleText in the extra
                 // "tishitext" is started on top; a null rationaleText skips it.
                 new Handler().postDelayed(new Runnable()
                 {
                     public void run()
                     {
                         Intent intent=new Intent(MainActivity.this, Tishibox.class);
                         intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                         intent.putExtra("tishitext",rationaleText);
                         startActivity(intent);
                     }
                 }, 300);
             }
          }
        return false;
    }

    /**
     * Any denied entry gives false; an empty array has no denial and so gives true.
     */
    public final boolean allGranted(int[] grantResults){ for (int r : grantResults){ if (r == PackageManager.PERMISSION_DENIED) return false; } return true; }

    /**
     * True only when every permission should show a rationale; one permission the system will not
     * explain makes it false. An empty array gives true.
     */
    public final boolean shouldShowAllRationales(String[] permissions)
    {
        for (String permission : permissions)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Converts the stored send time into the elapsed time of the request, so the 800 ms checks
        // below compare durations.
        permissionRequestTime = System.currentTimeMillis()-permissionRequestTime;

        switch (requestCode)
        {
            case 10:
                // For request 10 (camera), a full grant retries the torch toggle without the error
                // box.
                if (allGranted(grantResults))
                     toggleFlash(false);
                else if (!shouldShowAllRationales(permissions))
                {
                    if(permissionRequestTime<=800)
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request 12 is listed in onActivityResult but does nothing there.
                        startActivityForResult(intent,12);
                    }
                }
            break;
            case 16:
                // For request 16 (phone call), a full grant retries the call, which reads the
                // number from the button tag again.
                if (allGranted(grantResults))
                     dialCallNumber();
                else if (!shouldShowAllRationales(permissions))
                {
                    if(permissionRequestTime<=800)
                    {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }
            break;
        }
    }

    /**
     * On Android M and later, camera permission is checked first. The camera is then opened if
     * needed, and the flash switches between torch and off. Turning the torch off releases the
     * camera, so a null camera means the torch is off.
     */
    public final void toggleFlash(boolean showError)
    {
        // This is a check only. With showError the user gets a message box and the method stops;
        // its last argument, 10, matches the result code that onActivityResult answers by calling
        // toggleFlash(false).
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !ensurePermissions(new String[] { Manifest.permission.CAMERA }, true, 10, null))
        {
            if(showError)
            {
                ContactHelper.showMessageBox(this,getString(R.string.MessageTitle),getString(R.string.led_no_tishi),getString(R.string.setpermission),"取消",3,"", 10);
                return;
            }
            else if (!ensurePermissions(new String[] { Manifest.permission.CAMERA }, false, 10,getString(R.string.led_no_tishi)))
                    return;
        }
        if(torchBusy) return;
        torchBusy=true;
        // Camera 0 is opened lazily. Camera.open throws a RuntimeException when the camera is
        // unavailable, which leaves camera null and leads to the message box below.
        if (camera == null)
        {
            try
            {
                camera = Camera.open(0);
            } catch (RuntimeException e) {}
        }

        if (camera == null)
        {
            ContactHelper.showMessageBox(MainActivity.this, getString(R.string.MessageTitle),getString(R.string.camera_no), "", "", 1,"",0);
        }
        else
        {
            try
            {
                Camera.Parameters parameters = camera.getParameters();
                // If the torch is already on, it is switched off and the camera is fully released,
                // so the next call opens it again from scratch.
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    ledImage.setImageResource(R.drawable.torch_off);
                }
                else
                {
                    try
                    {
                      // The preview texture has to be set before startPreview; torch mode is
                      // applied through the parameters and takes effect once the preview runs.
                      camera.setPreviewTexture(dummyTexture);
                      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                      camera.setParameters(parameters);
                      camera.startPreview();
                      ledImage.setImageResource(R.drawable.torch);
                      speechHelper.speak("手电筒已打开",1);
                    }
                    catch (Exception ex)
                    {
                      ledImage.setImageResource(R.drawable.torch_off);
                      camera.release();
                      camera = null;
                    }
                }
            } catch (RuntimeException e)
              {
                ledImage.setImageResource(R.drawable.torch_off);
                camera.release();
                camera = null;
            }
        }
        // Reached on every path after the flag was set, so a later toggle is not blocked.
        torchBusy=false;
    }

    /**
     * Static entry point used by the button listener.
     */
    public static void  onCallButtonClick(final MainActivity activity) {activity.dialCallNumber();}

    /**
     * The number comes from the call button's tag; an empty tag does nothing. Any exception is
     * swallowed, including the NullPointerException from a button with no tag.
     */
    public final void dialCallNumber()
    {
        String nowcallNumber="";
        try {
            nowcallNumber=callButton.getTag().toString();
            if(nowcallNumber.length()>0)
            {
                // On M and later, a missing CALL_PHONE permission is requested under code 16 and
                // the call is dropped for now; onRequestPermissionsResult calls this method again
                // on grant.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !ensurePermissions(new String[] { Manifest.permission.CALL_PHONE }, false, 16,getString(R.string.call_phone_no)))
                    return;

                ContactHelper.callNumber(nowcallNumber);
                // The button is hidden only after ContactHelper.callNumber returns without
                // throwing.
                callButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) { }
    }

    /**
     * Static entry point used by the torch control's listener.
     */
    public static void onTorchClick(final MainActivity activity, boolean showError) {  activity.toggleFlash(showError); }

    /**
     * Writes "2" to setting 17 and "1" to setting 9. onKeyDown and the settings result treat any
     * setting 17 value other than empty or "0" as activated.
     */
    public final void markActivated()
    {
        SettingsStore.setSetting("2",17);
        SettingsStore.setSetting("1",9);
        ContactHelper.showMessageBox(this,getString(R.string.MessageTitle),"已成功开通","","",2,"",0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The call button is hidden each time the activity leaves the foreground, so it never
        // reappears on return unless something shows it again.
        callButton.setVisibility(View.INVISIBLE);
        // mainInForeground is false while paused and set true again at the end of onResume.
        AppSettings.mainInForeground=false;
    }

    /**
     * The ad and update checks are skipped while the agreement screen is pending or
     * AppSettings.speechAvailable is set. super.onResume runs last, after the broadcast and the flag
     * change.
     */
    @Override
    public void onResume()
    {
        // The ad flow needs the ad SDK; until AppSettings.adSdkReady is set, each resume asks
        // ContactHelper to initialise it instead.
        if(!AppSettings.speechAvailable && !awaitingAgreement)
        {
            if(AppSettings.adSdkReady)
            {
                try
                {
                  // Setting 15 holds the last ad time as a millisecond string; an empty value
                  // leaves the static lastAdTime as it was.
                  String firstTimeStr=SettingsStore.getSetting(15);
                  if(!firstTimeStr.isEmpty())
                     lastAdTime=Long.parseLong(firstTimeStr);
                  // The default interval is 2 hours; setting 30 can override it in milliseconds,
                  // clamped to 30 minutes to 10 hours. Example: "600000" (10 minutes) becomes
                  // 1,800,000.
                  adIntervalMs=2*60*60*1000;
                  String advtimeStr=SettingsStore.getSetting(30);
                  if(!advtimeStr.isEmpty()) adIntervalMs=Long.parseLong(advtimeStr);
                  if(adIntervalMs<30*60*1000) adIntervalMs=30*60*1000;
                  else  if(adIntervalMs>10*60*60*1000) adIntervalMs=10*60*60*1000;
                  // If the clock is behind the stored time, both the field and setting 15 are
                  // reset to now, so the interval starts again instead of waiting for the old time
                  // to come round.
                  if(System.currentTimeMillis() < lastAdTime)
                  {
                      lastAdTime=System.currentTimeMillis();
                      SettingsStore.setSetting(String.valueOf(lastAdTime), 15);
                  }
                  // Once the interval has passed, the new time is stored before the ad screen
                  // opens. An ad only starts if setting 38 does not hold today's day of month,
                  // which case 15 writes after result 1 or 3.
                  if((System.currentTimeMillis()-lastAdTime) > adIntervalMs)
                  {
                      lastAdTime=System.currentTimeMillis();
                      SettingsStore.setSetting(String.valueOf(lastAdTime), 15);
                      if(!SettingsStore.getSetting(38).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))))
                      {
                          // getOkCount passes the remaining allowance for today to the ad screen;
                          // its result comes back under request 15.
                          int oknums = getOkCount();
                          Intent intent=new Intent(this, LogoActivity.class);
                          intent.putExtra("adname", SettingsStore.getSetting(27));
                          intent.putExtra("appid",   SettingsStore.getSetting(28));
                          intent.putExtra("postid",  SettingsStore.getSetting(29));
                          intent.putExtra("oknums",  oknums);
                          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                          startActivityForResult(intent, 15);
                      }
                  }
                }
                catch (Exception ex) { }
            } else ContactHelper.initAdSdk(getBaseContext());

            try
            {
                // Setting 22 holds the day of month of the last update check, so the check runs at
                // most once per day-of-month value. It runs 5000 ms later and is skipped if the
                // badge is already visible.
                if(!SettingsStore.getSetting(22).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))))
                {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try{
                                if (settingCountText.getVisibility() != View.VISIBLE)
                                    updateChecker.checkUpdate(MainActivity.this);
                            }catch (Exception ex){}
                        }
                    }, 5000);
                    // The day is stored at once, before the delayed check runs, so resuming again
                    // the same day does not queue a second check.
                    SettingsStore.setSetting(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), 22);
                }
            } catch (Exception ex) {}
        }
        // Sent on every resume, whether or not the checks above ran, before the foreground flag is
        // set.
        MainActivity.this.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADoff"));
        AppSettings.mainInForeground = true;
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The shared TTS engine is shut down and nulled, so it is set up again only after
        // initialize runs. A torch left on gives its camera back, and the static callbacks that
        // initialize set to this activity are dropped.
        super.onDestroy();
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
        dummyTexture.release();
        UpdateChecker.callback = null;
        ContactHelper.listener = null;
        NotificationMonitor.listener = null;
        // The phone service is stopped only if initialize started it.
        if (phoneServiceIntent != null)
            stopService(phoneServiceIntent);
        if(SpeechHelper.tts!=null)
        {
            SpeechHelper.tts.stop();
            SpeechHelper.tts.shutdown();
            SpeechHelper.tts=null;
        }
        // Only asks the runtime to collect garbage; it does not force or wait for a collection.
        System.gc();
    }

    /**
     * Static wrapper that lets other objects show a timed message on this activity.
     */
    public static void showInfoText(MainActivity activity, String text)
    {
        activity.showInfo(text);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requests 18 and 21 set needRefresh; most other branches return early and skip the
        // shared rebuild at the end.
        boolean needRefresh=false;
        switch(requestCode)
        {
           case 2: //用户协议
                      // Result code 2 from the agreement screen runs the deferred initialize; any
                      // other result, including back, closes the activity.
                      if(resultCode==2)
                      {
                          initialize();
                          awaitingAgreement=false;
                      }else finish();
            break;

           // Returning from the app details screen opened after a quick denial needs no action.
           case 12:
            break;

           case 14: //检查悬浮框权限
                // 500 ms after returning from the overlay permission screen, the permission is
                // checked again, and activation is recorded only if it is now granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                   new Handler().postDelayed(new Runnable()
                   {
                     public void run()
                     {
                        if(Settings.canDrawOverlays(MainActivity.this)) onOverlayPermissionGranted(MainActivity.this);
                     }
                   }, 500);
            break;

           // Returns before needRefresh is even considered.
           case 20002:
                      return;

            case 15: //广告返回
                     // The ad screen's return sends the same broadcast as onResume.
                     MainActivity.this.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADoff"));
                     if(resultCode>0)
                     {
                        // Result 2 counts one more completed ad in setting 40, for example "2"
                        // becomes "3", and empty becomes "1". Results 1 and 3 store today's day of
                        // month in setting 38, which stops further ads that day.
                        if(resultCode==2)
                        {
                           String nums = SettingsStore.getSetting(40);
                           if(!nums.isEmpty()) nums=String.valueOf(Integer.parseInt(nums)+1); else nums="1";
                           SettingsStore.setSetting(nums,40);
                        }
                        else if(resultCode==1 || resultCode==3)
                        {
                           SettingsStore.setSetting(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),38);
                        }
                     }
                     return;

           // AppSettings.desktopChanged is used here as a one-shot "desktop changed" flag, cleared
           // before the pages are rebuilt.
           case 18:
              // Returns when nothing changed, so an unchanged desktop is not rebuilt.
              if(AppSettings.desktopChanged == false) return;
              AppSettings.desktopChanged=false;
              needRefresh=true;
              break;
            case 20:
                // The overlay suggestion is shown at most once, because setting 26 is set to "1"
                // before the check. It appears when overlay permission is missing or setting 17
                // shows no activation.
                if((!SettingsStore.getSetting(26).equals("1")) && !awaitingAgreement)
                {
                    SettingsStore.setSetting("1", 26);
                    boolean hasNouiPermission=false;
                    // hasNouiPermission is true when overlay permission is missing; below M it
                    // stays false.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) hasNouiPermission=!Settings.canDrawOverlays(MainActivity.this);
                    String activFlags=SettingsStore.getSetting(17);
                    if(hasNouiPermission||activFlags.equals("") || activFlags.equals("0"))
                        ContactHelper.showMessageBox(this,getString(R.string.MessageTitle),"为了更好使用系统，建议开通【主屏模式】及【锁屏】功能,这需要权限【显示在其它应用之上】或【悬浮窗】+【在锁屏上显示】，如有其中项请允许"
                                ,"开通","取消",2,"", 13);
                 }
                 // This branch rebuilds pages itself and then returns, so needRefresh is not used
                 // here.
                 if (AppSettings.desktopChanged)
                 {
                     AppSettings.desktopChanged = false;
                     refreshPagerPages();
                     pagerAdapter.notifyDataSetChanged();
                 }
                 // A non-zero backgroundChanged marks a background change made in settings. It is reset
                 // after redrawing.
                 if(AppSettings.backgroundChanged != 0)
                 {
                     refreshBackground();
                     AppSettings.backgroundChanged=0;
                 }
                return;

            case 21:
                // The note about the removed icon is shown only once, tracked by setting 7.
                // refreshPagerPages reserves one extra slot while setting 7 is not "1".
                if(AppSettings.desktopChanged == false) return;
                AppSettings.desktopChanged=false;
                if(!SettingsStore.getSetting(7).equals("1"))
                {
                    SettingsStore.setSetting("1", 7);
                    showInfo(getString(R.string.selectprogram)+"图标已被移除，此功能可在[设置]中找到");
                }
                needRefresh=true;
               break;

            case 200: try
                     {
                        // Request 200 only syncs the torch icon with the camera's current flash
                        // mode; with no camera open, the icon is left as it is.
                        if(camera==null) return;
                        Camera.Parameters parameters = camera.getParameters();
                        if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                            ledImage.setImageResource(R.drawable.torch);
                        else
                            ledImage.setImageResource(R.drawable.torch_off);
                     } catch (RuntimeException e)
                       {
                          ledImage.setImageResource(R.drawable.torch_off);
                          if (camera != null)
                          {
                              camera.release();
                              camera = null;
                          }
                     }
                     return;

            default:
                // other request codes are handled by their result code
                switch(resultCode)
                {
                    case 300:
                        // Forwarded to the most recently created page fragment.
                        currentPageFragment.onActivityResult(requestCode,resultCode,data);
                        break;

                    case 13: //主屏
                              // Activation needs overlay permission on M and later. If it is
                              // missing, the system screen opens under request 14, which rechecks
                              // and then activates; otherwise activation is recorded at once.
                              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
                              {
                                  Intent actIntent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                  actIntent.setData(Uri.parse("package:" + getPackageName()));
                                  startActivityForResult(actIntent, 14);
                              }
                              else markActivated();
                       return;

                    case 3:
                        Intent updateIntent=new Intent();
                        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        updateIntent.setClass(this, Update.class);
                        startActivity(updateIntent);
                        break;

                    // Result 10 comes back after the camera permission message box and retries the
                    // torch without the error box.
                    case 10: toggleFlash(false);
                        return;

                    case 19:
                           // The extra "resultvalue" is the packageName whose programlist row is
                           // deleted; a null data intent throws here. The pages are then rebuilt
                           // to close the gap.
                           String appkey = data.getStringExtra("resultvalue");
                           DbHelper dbHelper=new DbHelper();
                           dbHelper.ensureOpen();
                           // Every statement in this class is preceded by ensureOpen and the same
                           // create-if-not-exists statement, so the table exists before each
                           // write.
                           DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                           DbHelper.db.execSQL("delete from programlist where packageName=? ",new String[] { appkey });
                           refreshPagerPages();
                           pagerAdapter.notifyDataSetChanged();
                           dbHelper.checkOpen();
                         return;
                }
                break;
        }
        // Shared rebuild for requests 18 and 21, after their one-shot flag was cleared.
        if(needRefresh)
        {
            refreshPagerPages();
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public static void onOverlayPermissionGranted(final MainActivity activity) {activity.markActivated();}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on any page other than 0 jumps to page 0. On page 0 it is swallowed when this app
        // acts as home; otherwise it toggles the exit prompt, which hides itself after 5000 ms.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(currentPage!=0)
               viewPager.setCurrentItem(0);
            else
            {
                boolean isStaticOn=false;
                try
                {
                    final PackageManager packageManager = getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // Asks the system which activity answers the home intent; this app counts as
                    // home when that activity's package is its own.
                    final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if(resolveInfo != null)
                    {
                        String currentHome=resolveInfo.activityInfo.packageName;
                        if(getPackageName().equals(currentHome))
                            isStaticOn=true;
                        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this))
                        {
                            String activFlags= SettingsStore.getSetting(17);
                            if (!activFlags.equals("") && !activFlags.equals("0"))
                                   isStaticOn = true;
                        }
                    }
                } catch (Exception ex) {}
                // When this app acts as home, back does nothing, so the exit prompt never appears.
                if(isStaticOn)
                   return true;
                else if(exitTipLayout.getVisibility() != View.VISIBLE)
                {
                    exitTipLayout.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideExitTipTask, 5000);
                }
                else
                {
                    handler.removeCallbacks(hideExitTipTask);
                    exitTipLayout.setVisibility(View.INVISIBLE);
                }
            }
            return true;
        }
        else if((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Brings the programlist table up to date. With no table, it writes default settings first.
     * Without a sort column, it either adds the missing columns to an existing table or creates
     * the table and seeds built-in entries. Finally it adds numsNew if absent.
     */
    public final void initDatabase()
    {
       DbHelper dbHelper=new DbHelper();
       // These defaults are written only when the table does not exist yet, so a first run gets
       // background mode "2" and setting 24 set to "20".
       if(!dbHelper.tableExists("programlist"))
       {
         SettingsStore.setSetting("2", 6); //默认背景
         SettingsStore.setSetting("4", 14);
         SettingsStore.setSetting("1", 5);
         SettingsStore.setSetting("0", 17);
         SettingsStore.setSetting("1", 9);
         SettingsStore.setSetting("1", 12);
         SettingsStore.setSetting("1", 16);
         SettingsStore.setSetting("1", 19);
         SettingsStore.setSetting("20", 24);
         SettingsStore.setSetting("2", 25);
         SettingsStore.setSetting("0", 48);
       }

       if(!dbHelper.hasColumn("programlist","sort"))
       {
           // An existing table without sort gets four columns, one at a time; every ALTER is
           // preceded by ensureOpen and the create statement.
           if(dbHelper.tableExists("programlist"))
           {
               dbHelper.ensureOpen();
               DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
               DbHelper.db.execSQL("alter table programlist  add column sort integer");
               dbHelper.ensureOpen();
               DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
               DbHelper.db.execSQL("alter table programlist  add column fixed integer");
               dbHelper.ensureOpen();
               DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
               DbHelper.db.execSQL("alter table programlist  add column canhide integer");
               dbHelper.ensureOpen();
               DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
               DbHelper.db.execSQL("alter table programlist  add column checked integer");
           } else
           {
              try
              {
                    // On a new table, one named external package is added with sort 9, fixed 0,
                    // checked 0 and canhide 1, but only if it is installed with a non-empty label;
                    // a missing package throws NameNotFoundException, which is ignored.
                    PackageManager pm = getPackageManager();
                    PackageInfo pInfo = pm.getPackageInfo("com.tencent.mm", 0);
                    String appName = pInfo.applicationInfo.loadLabel(pm).toString();
                    if (appName.length() > 0)
                    {
                        dbHelper.ensureOpen();
                        DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
                        DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,?,?,?,?)", new String[]{"com.tencent.mm", "0", "0", "1", "9"});
                    }
                } catch (PackageManager.NameNotFoundException ex) {}
            }
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            // Both ids deleted here are inserted again below, so the rows are not duplicated; all
            // remaining rows then get checked 0, fixed 0 and canhide 1.
            DbHelper.db.execSQL("delete from programlist where packageName=? or packageName=?",new String[] {"sanyanggjbtn","Magnifying"});
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
            DbHelper.db.execSQL("update programlist set checked='0',fixed='0',canhide='1'");
            // Each row holds packageName, icon resource id as text, display name, sort, fixed,
            // canhide and checked, in the column order of the insert below. Sort runs from 8 down
            // to 3.
            String[][] recommend={{"sms",String.valueOf(R.drawable.sms),getString(R.string.sms_name),"8","1","1","1"},
                                  {"soscall",String.valueOf(R.drawable.sos),getString(R.string.soscall),"7","1","1","1"},
                                  {"mylocation",String.valueOf(R.drawable.location),getString(R.string.mylocation),"6","1","1","1"},
                                  {"Magnifying",String.valueOf(R.drawable.magnifying),getString(R.string.magnifying),"5","1","1","1"},
                                  {"sanyanggjbtn",String.valueOf(R.drawable.favicon),getString(R.string.sanyanggj),"4","1","1","1"},
                                  {"jisuan",String.valueOf(R.drawable.jisuan),getString(R.string.jisuan),"3","1","1","1"}
                                  };
            // The bound 6 matches the number of rows in recommend; a row added to the array also
            // needs this bound changed.
            for(int i=0;i<6;i++)
            {
               String[] row = new String[] {recommend[i][0],recommend[i][1],recommend[i][2],recommend[i][3],recommend[i][4],recommend[i][5],recommend[i][6]};
               dbHelper.ensureOpen();
               DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
               DbHelper.db.execSQL("insert into programlist (packageName,appIconfile,appName,sort,fixed,canhide,checked) values (?,?,?,?,?,?,?)",
               row);
            }
       } else
       {
           // When sort already exists, only the row with packageName "message" is deleted.
           dbHelper.ensureOpen();
           DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
           DbHelper.db.execSQL("delete from programlist where packageName=?",new String[] {"message"});
       }

       // Checked independently of the branches above, so both new and migrated tables end up with
       // numsNew.
       if(!dbHelper.hasColumn("programlist","numsNew"))
       {
           dbHelper.ensureOpen();
           DbHelper.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)");
           DbHelper.db.execSQL("alter table programlist  add column numsNew integer");
       }
       dbHelper.checkOpen();
       // A first run writes "20" to setting 24 above, so the badge shows here only when setting 24
       // is empty.
       if(SettingsStore.getSetting(24).equals(""))
           settingCountText.setVisibility(View.VISIBLE);
    }

    /**
     * Every setup step after the version lookup sits in one try block, so an exception skips the
     * rest silently. The order matters: refreshBackground calls pagerAdapter, so the adapter must
     * exist first.
     */
    public final void initialize()
    {
        try
        {
            AppSettings.localVersion=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {}
        try
        {
            initDatabase();
            pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            updateChecker=new UpdateChecker();
            // The update checker reports back through this static callback. Result 1 shows the
            // badge, and when AppSettings.updateFlag is "Y" and the app is not busy, it also shows
            // the update box with its content.
            UpdateChecker.callback = new UpdateChecker.ResultCallback()
            {
                @Override
                public void onResult(int result, String errorInfo)
                {
                    if(result==1)
                    {
                        settingCountText.setVisibility(View.VISIBLE);
                        if(AppSettings.updateFlag.equals("Y") && !AppSettings.isBusy)
                            ContactHelper.showMessageBox(MainActivity.this,getString(R.string.upload_titletxt),AppSettings.updateContent,getString(R.string.button_upload),getString(R.string.button_cancel),2,String.valueOf(3),3);
                    }
                }
            };
            // Draws the background and sets columnCount, then rebuilds page count and pages
            // through refreshPagerPages and notifyDataSetChanged.
            refreshBackground();
            // The static listeners set here and on NotificationMonitor hold this activity until
            // onDestroy clears them.
            ContactHelper.listener = new StatusCallback(this);
            speechHelper.initTts(this,"",0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                try
                {
                    PackageManager pm = getPackageManager();
                    // The NotificationMonitor component is disabled and then enabled again;
                    // DONT_KILL_APP keeps the running process alive across both changes.
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    pm.setComponentEnabledSetting(new ComponentName(this, NotificationMonitor.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        NotificationMonitor.listener = new NotificationCallback(this);
                }
                catch (Exception e) {}
            }

            // Kept in a field so onDestroy can stop the same service.
            phoneServiceIntent=new Intent(this, phoneService.class);
            startService(phoneServiceIntent);
        }
        catch (Exception e) {}
    }

    /**
     * Setting 6 picks the mode. Empty or "0" uses a cropped copy of the system wallpaper with 3
     * columns; "1" uses a resource with 3 columns; "2" uses it with 2 columns; any other value
     * returns without rebuilding. Every exception is swallowed.
     */
    public final void refreshBackground()
    {
        String background=SettingsStore.getSetting(6);
        try {
        if(background.equals("")) background="0";
        if(background.equals("0"))
        {
          // The old background drawable is detached first, so a stale image is not kept when the
          // cached file is missing.
          Drawable drawable=mainLayout.getBackground();
          if(drawable!=null)
          {
             drawable.setCallback(null);
             mainLayout.setBackground(null);
          }
          // A previously saved crop is reused when present; the wallpaper is read only when no
          // cached file exists.
          File file = new File(AppSettings.photoDir+"/screenimgae.jpg");
          if(file.isFile() && file.exists())
            mainLayout.setBackground(Drawable.createFromPath(AppSettings.photoDir+"/screenimgae.jpg"));
          else
          {
              boolean has_quanxian=true;
              Bitmap bip;
              // A check only: no permission dialog is shown from here, and requestCode 0 is never
              // sent.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                  has_quanxian=ensurePermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, true, 0,null);

              // Without storage read permission, or with a wallpaper that cannot be read as a
              // bitmap (a live wallpaper), the built-in background is used instead.
              if(!has_quanxian) //没有权限
                bip = BitmapFactory.decodeResource(getResources(), R.drawable.back4);
              else try
              {
                bip = ((BitmapDrawable)WallpaperManager.getInstance(MainActivity.this).getDrawable()).getBitmap();
              } catch (RuntimeException e)
              {
                bip = BitmapFactory.decodeResource(getResources(), R.drawable.back4);
              }

              if (bip != null)
               {
                  int cutwidthstart = 0, cutwidth = 0, cutheightstart = 0, cutheight = 0;
                  // The wallpaper is centre-cropped to the screen size. Example: 1440x2560 on a
                  // 1080x1920 screen starts at x 180, y 320 and keeps 1080x1920; a dimension
                  // smaller than the screen is kept whole.
                  if (bip.getWidth() > ContactHelper.screenWidth)
                  {
                      cutwidthstart = (bip.getWidth() - ContactHelper.screenWidth) / 2;
                      cutwidth = ContactHelper.screenWidth;
                  } else cutwidth = bip.getWidth();
                  if (bip.getHeight() > ContactHelper.screenHeight)
                  {
                      cutheightstart = (bip.getHeight() - ContactHelper.screenHeight) / 2;
                      cutheight = ContactHelper.screenHeight;
                  } else cutheight = bip.getHeight();
                  Bitmap newbip = Bitmap.createBitmap(bip, cutwidthstart, cutheightstart, cutwidth, cutheight);
                  mainLayout.setBackground(new BitmapDrawable(getResources(), newbip));
                  // The crop is saved as the cache file checked above, so later calls skip reading
                  // the wallpaper.
                  ContactHelper.saveBitmap(newbip, AppSettings.photoDir, "screenimgae.jpg");
              }
          }
           // The column count is set before refreshPagerPages, because that method sizes pages
           // with columnCount.
           columnCount=3;
           refreshPagerPages();
        }
        else if(background.equals("1"))
        {   columnCount=3;
            mainLayout.setBackgroundResource(AppSettings.getBackgroundResource(0));
            refreshPagerPages();
        }
        else if(background.equals("2"))
        {   columnCount=2;
            mainLayout.setBackgroundResource(AppSettings.getBackgroundResource(0));
            refreshPagerPages();
        }
        else return;

        // Reached only by the three handled modes; with POSITION_NONE, every page is recreated
        // with the new counts.
        pagerAdapter.notifyDataSetChanged();
        } catch (Exception ex) {}
    }

    /**
     * Counts the programlist rows shown on the desktop (not fixed, or fixed and checked) and
     * derives pageCount. Page 0 holds columnCount*2 items; later pages hold columnCount*3. It also
     * rebuilds the page dots.
     */
    public void refreshPagerPages()
    {
        pageCount = 1;

        DbHelper dbHelper=new DbHelper();
        // query is handed the create statement together with each SQL statement. The first call
        // deletes 'istelnumber' rows that have no versionCode.
        dbHelper.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                "delete from programlist where packageName='istelnumber' and versionCode is null");
        Cursor c = dbHelper.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                "select count(*) from programlist where fixed!='1' or (fixed='1' and checked='1')");

        if (c.moveToFirst())
        {
            int nums = c.getInt(0);
            // While setting 7 is not "1", one extra slot is counted, matching the icon note in
            // request 21.
            if(!SettingsStore.getSetting(7).equals("1")) nums++;
            final int perPageCount=columnCount*2;
            final int perPageCountStandard=columnCount*3;
            // Example with 3 columns and 21 items: page 0 takes 6, leaving 15; 15/9 adds 1 page,
            // and the remainder 6 adds another, so pageCount is 3. With 6 or fewer items it stays
            // 1.
            if (nums > perPageCount)
            {
                nums -= perPageCount;
                pageCount += nums / perPageCountStandard;
                if (nums % (perPageCountStandard) > 0)
                    pageCount++;
            }
        }
        c.close();

        if (pageCount > 1)
        {
            indicatorLayout.removeAllViews();
            // All dots share one 8x8 pixel params object with 10 pixel side margins. The first dot
            // starts orange, and finishUpdate recolours the dots later.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(8, 8);
            pageIndicators = new TextView[pageCount];
            for (int i = 0; i < pageIndicators.length; i++)
            {
                pageIndicators[i] = new TextView(this);
                pageIndicators[i].setBackgroundResource(i == 0 ? R.color.Orange : R.color.F1F1F1);
                params.setMargins(10, 0, 10, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
                pageIndicators[i].setLayoutParams(params);
                indicatorLayout.addView(pageIndicators[i], i);
                indicatorLayout.setVisibility(View.VISIBLE);
            }
        }
        else indicatorLayout.setVisibility(View.GONE);
        dbHelper.checkOpen();
    }

    /**
     * Pages are built on demand from pageCount and columnCount, with no per-page state kept here.
     */
    public class MainPagerAdapter extends FragmentStatePagerAdapter
    {
        public MainPagerAdapter(FragmentManager fm) { super(fm);}

        /**
         * This overload removes every child view from the pager rather than only the page at
         * position.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {((ViewPager)view).removeAllViews(); }

        @Override
        public int getCount() { return  pageCount;}

        /**
         * Reporting every page as changed makes notifyDataSetChanged recreate all pages, so new
         * counts and offsets take effect.
         */
        @Override
        public int getItemPosition(Object object) { return POSITION_NONE; }

        /**
         * Runs after each pager update. When the current item differs from currentPage, the
         * matching dot turns orange, the others go light, and the call button is hidden.
         */
        @Override
        public void finishUpdate(ViewGroup container)
        {
            super.finishUpdate(container);
            final int newPage = viewPager.getCurrentItem();
            if(currentPage == newPage) return;
            if(pageIndicators!=null)
               for (int i = 0; i < pageIndicators.length; i++)
                  pageIndicators[i].setBackgroundResource(i == newPage ? R.color.Orange : R.color.F1F1F1);
            currentPage = viewPager.getCurrentItem();
            callButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public Fragment getItem(int position)
        {
            // A position beyond pageCount, possible after the count shrinks, falls back to page 0.
            if (position >= pageCount)
                position = 0;
            currentPageFragment = new DesktopFragment();
            final Bundle args = new Bundle();
            args.putInt("pageindex", position);
            // Page 0 shows 2 rows and later pages 3. Example with 3 columns: page 0 has offset 0
            // and 6 items, page 1 has offset 6 and 9 items, page 2 has offset 15. With 2 columns:
            // 0/4, then 4/6, then 10/6.
            int nums = columnCount * 3;
            if (position == 0) nums = columnCount * 2;
            int offset = 0;
            if (position > 0)
                offset = columnCount * 2 + (position - 1) * nums;
            args.putInt("offset", offset);
            args.putInt("nums", nums);
            args.putInt("rows",position==0?2:3);
            args.putInt("cols",columnCount);
            args.putInt("pagecount", pageCount);
            currentPageFragment.setArguments(args);
            return currentPageFragment;
        }
    }

    /**
     * Each call replaces the text and restarts the 5000 ms hide timer, so a quick second message
     * is not cut short by the first one's timer.
     */
    public final void showInfo(String message)
    {
        infoText.setText(message);
        infoText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfoTask);
        handler.postDelayed(hideInfoTask, 5000);
    }

    /**
     * Returns how many more completed ads today allows: limit in setting 39, count so far in
     * setting 40. Both default to 1 when empty, giving 0. Example: limit "3", count "1" gives 2;
     * count "3" gives 0. Parse errors return 3.
     */
    public final int getOkCount()
    {
        try
        {
            // When setting 41 does not hold today's day of month, it is updated and the count in
            // setting 40 is reset to "0", so the count restarts once per day.
            if(!SettingsStore.getSetting(41).equals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))))
            {   SettingsStore.setSetting(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)),41);
                SettingsStore.setSetting("0",40);
            }
            String oknums=SettingsStore.getSetting(40);
            if(oknums.isEmpty()) oknums="1";
            String maxokcount=SettingsStore.getSetting(39);
            if(maxokcount.isEmpty()) maxokcount="1";
            int nowokcnt=Integer.parseInt(oknums);
            int maxokcnt=Integer.parseInt(maxokcount);
            if(nowokcnt>=maxokcnt) return 0;
            return maxokcnt-nowokcnt;
        }catch(Exception ex) { }
        return 3;
    }
}
