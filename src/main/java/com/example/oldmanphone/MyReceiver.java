/*
 * Receives system broadcasts and app-defined actions and manages a set of overlay windows added
 * through WindowManager: a full-screen lock screen with clock, date, battery and network text; an
 * incoming-caller panel; a missed-call notice; a small top strip; and a draggable floating button.
 * Views, their layout params and the WindowManager live in static fields, so they outlive any one
 * receiver instance. Each show method inflates its view once, builds its params once, and adds the
 * view only when it has no parent; each removal first checks that the view is attached. A
 * PhoneStateListener follows ringing, off-hook and idle states: it shows the caller panel after a
 * delay, and shows the missed-call notice when a ring goes straight to idle. init must run before
 * anything else because nearly every method reads appContext, and updateClock reads weekNames.
 */
package com.example.oldmanphone;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.LunarCalendar;
import app.calculator.FloatViewCloseListener;
import app.calculator.FloatViewDragListener;
import app.calculator.FloatViewExpandListener;
import app.calculator.FloatViewOpenListener;
import app.calculator.LocationHelper;
import app.calculator.SpeechHelper;
import app.calculator.ContactHelper;
import app.io.SettingsStore;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyReceiver extends BroadcastReceiver {


    /**
     * Set only by init. Every method that inflates views, reads strings or queries providers goes
     * through it, so it must be set before any broadcast or call callback arrives.
     */
    public static Context appContext;
    /**
     * Day of month last written to the date and lunar lines. -1 forces updateClock to rewrite
     * them, and showLockScreen resets it to -1 each time it runs.
     */
    public static int lastDay = -1;
    /**
     * State seen by the previous call-state callback. The IDLE branch compares it with RINGING to
     * tell an unanswered ring from a call that went off-hook first.
     */
    public static int callState = 0;
    /**
     * 0 discharging, 1 charging, 2 full, as set from ACTION_BATTERY_CHANGED. It is static so a
     * lock screen built later can still show the last known state.
     */
    public static int batteryStatus = 0;
    /**
     * Fetched lazily by whichever show method runs first, then shared by every overlay add, update
     * and remove.
     */
    public static WindowManager windowManager;
    /**
     * Params for the missed-call notice, created once in showCallInfo with a top-left gravity and
     * y = 5.
     */
    public static WindowManager.LayoutParams callInfoLayoutParams;
    public static View callInfoView;
    /**
     * Message line of the missed-call notice. showCallInfo rewrites it on every call, so a notice
     * that is already shown updates in place.
     */
    public static TextView callInfoMessageText;
    /**
     * Params for the caller panel. Their y value is changed by dragging and kept across calls, so
     * the panel reappears where it was last left.
     */
    public static WindowManager.LayoutParams answerLayoutParams;
    public static View answerView;
    public static RelativeLayout answerLayout;

    /**
     * Start Y of a touch. The lock screen swipe stores a view-relative Y here, and the
     * caller-panel drag stores a raw screen Y.
     */
    public float touchStartY;
    public static WindowManager.LayoutParams lockLayoutParams;
    public static View lockView;
    public boolean dragged=false;
    public static RelativeLayout lockLayout;
    /**
     * True when the lock screen was shown with lockType 1, which enables swipe-to-unlock. With
     * lockType 2 every touch is consumed and ignored while the countdown runs.
     */
    public static boolean unlockMode=false;
    public static WindowManager.LayoutParams topNullLayoutParams;
    /**
     * Small top-right overlay added on screen off and on the home key; it is never removed here.
     */
    public static View topNullView;

    /**
     * Lock-screen text views. They are assigned only when this instance inflates lockView, and
     * updateClock, updateBatteryText and updateConnectionState write to them.
     */
    public TextView clockText,dateText,weekText,batteryText,countdownText,connectionText;
    public static WindowManager.LayoutParams adLayoutParams;
    public static View adView;
    /**
     * True from RINGING or OFFHOOK until IDLE. Screen-off and home-key handling skip the lock
     * screen while it is set.
     */
    public static boolean inCall=false;
    /**
     * Set by removeAdView and cleared by ACTION_ADCLICK. While it is set, showAdView returns at
     * once, so a dismissed floating button stays gone.
     */
    public static boolean adDismissed=false;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1. Sunday is 1 there, which is why init puts week7 at
     * index 0.
     */
    public static String[] weekNames;

    /**
     * 1 selects the 12-hour form in updateClock, 0 the 24-hour form. It is read from setting 32 on
     * screen on and on the home key.
     */
    public int hourMode=0;
    public String endReason,timeText;
    public int hourOfDay=0;
    /**
     * Holds the ring start timestamp. On an unanswered ring the IDLE branch overwrites it with the
     * ring duration in milliseconds.
     */
    public long callStartTime=0;
    public SpeechHelper ttsHelper=new SpeechHelper();
    /**
     * Fraction from 0 to 1 (level / scale) from the last battery broadcast. It is an instance
     * field, so showLockScreen uses the value this instance received.
     */
    public double batteryLevel=0;
    /**
     * Seconds left on the lockType 2 countdown; showLockScreen resets it to 5.
     */
    public int countdownSeconds=5;
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    /**
     * Set when the home key arrives while setting 17 is not "2". A later swipe unlock or
     * screen-off then returns to the app, and screen-on keeps the scheduled return instead of
     * cancelling it.
     */
    public static boolean pendingReturn=false;
    /**
     * Tells the check-in reminder whether it can open the Safety screen now or must defer it to
     * the next SCREEN_ON.
     */
    public static boolean screenOff;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this receiver; every
     * runnable below is posted to it.
     */
    public Handler handler = new Handler();
    /**
     * Posted 5 s after screen-off or after the home key. It clears the deferred-return flag and
     * brings the app back to the front.
     */
    public Runnable returnRunnable = new Runnable() {
        public void run() {
            pendingReturn=false;
            handler.removeCallbacks(returnRunnable);
            returnToApp();
        }
    };
    /**
     * updateClock with useTimer = true posts this runnable again, so the clock refreshes once a
     * minute until lockView is null.
     */
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            updateClock(true,hourMode);
        }
    };
    /**
     * Posted 2 s after ACTION_ADCLICK. removeAdView removes it from the queue, so a dismissal that
     * arrives before it fires stops the button from appearing.
     */
    public Runnable adClickRunnable = new Runnable() {
        @Override
        public void run() {
            showAdView(MyReceiver.this);
            handler.removeCallbacks(adClickRunnable);
        }
    };
    /**
     * Each tick shows the remaining seconds. When the count reaches 0 it hides the lock screen
     * instead of posting itself again.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                countdownSeconds--;
                if (countdownSeconds > 0) {
                    countdownText.setText(
                            String.format(appContext.getString(R.string.unlockscreentxt1),
                                    (countdownSeconds)));
                    handler.postDelayed(countdownRunnable, 1000L);
                } else {
                    hideLockView(MyReceiver.this);
                    handler.removeCallbacks(countdownRunnable);
                }
            }catch (Exception e){

            }
        }
    };
    /**
     * Number of the current or last ring. It is cleared only after a missed call has been handled.
     */
    public String callerNumber;
    public TelephonyManager telephonyManager;
    /**
     * Call-state callback that drives the caller panel, the spoken announcement and the
     * missed-call notice; it only has effect once it is registered with a TelephonyManager.
     */
    public PhoneStateListener phoneStateListener=new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        inCall =true;
                        // The ring start is recorded here so the IDLE branch can compute how long
                        // the phone rang.
                        callStartTime=System.currentTimeMillis();
                        // The lock screen is removed first so that the caller panel is not left
                        // underneath it.
                        hideLockView(MyReceiver.this);
                        callerNumber=incomingNumber;
                        // When a number is known and setting 37 is empty, setting 42 is set to "1"
                        // before the delayed panel is posted.
                        if(!callerNumber.isEmpty() && SettingsStore.getSetting(37).equals(""))
                        {
                            SettingsStore.setSetting("1",42);
                        }
                        // The 2.5 s delay gives IDLE time to end the ring: a call that has ended
                        // by then gets no panel and no announcement. The last branch covers a later
                        // callback of the same ring that came without the number and cleared it.
                        new Handler().postDelayed(new Runnable() {
                            // This delayed Runnable is posted on a new Handler made inside the
                            // callback, so it runs on the looper of the thread that delivers
                            // call-state callbacks.
                            public void run() {
                                if (!inCall) return;
                                if (!callerNumber.isEmpty()) showContactIfNotBlocked(MyReceiver.this,callerNumber);
                                else if(incomingNumber.isEmpty())
                                {
                                    // With no number at all, only the generic incoming-call phrase
                                    // is spoken, unless setting 37 is "0"; no panel is shown.
                                    if (!SettingsStore.getSetting(37).equals("0")) ttsHelper.speak(appContext.getString(R.string.cometel), 1);
                                }else{
                                    // A number that arrives in this delayed check is adopted as
                                    // callerNumber, so the later IDLE branch can still log the
                                    // missed call.
                                    callerNumber=incomingNumber;
                                    showContactIfNotBlocked(MyReceiver.this,callerNumber);
                                }
                            }
                        }, 2500);
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        inCall =false;
                        // The caller panel is removed whenever the call ends, whether it was
                        // answered, declined or missed.
                        if (answerView != null)
                        {
                            try {
                                if(answerView.getParent()!=null)
                                    windowManager.removeView(answerView);
                            } catch (IllegalArgumentException e) {

                            }
                        }
                        // a ring that ended without being answered: show it as a missed call
                        if(callState== TelephonyManager.CALL_STATE_RINGING && !callerNumber.isEmpty() &&
                                !ContactHelper.isBlacklisted(callerNumber) &&
                                (Build.VERSION.SDK_INT<23 || hasPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG})))
                        {
                            // Turns the start timestamp into the ring duration. For example, a
                            // ring that started at 10000 ms and went idle at 17500 ms gives 7500,
                            // shown later as 7 seconds.
                            callStartTime=System.currentTimeMillis()-callStartTime;
                            try {
                                String[] columns = new String[]{android.provider.CallLog.Calls.CACHED_NAME};
                                // The third argument is compared against the "new" column, so only
                                // entries not yet stamped "is_read" by this code match.
                                String[] selectionArg = {callerNumber, String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE), "is_read" };
                                // Sorted newest first so moveToFirst picks the latest missed call
                                // for this number. With no matching row, no notice is shown.
                                Cursor cursor = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, "number =? and type=? and new!=?", selectionArg, "date DESC");
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        String missedCall = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                                        // Falls back to the raw number when the call log has no
                                        // cached name for the caller.
                                        if ((missedCall == null) || (missedCall.length() <= 0)) {
                                            missedCall = callerNumber;
                                        }
                                        // The stamp is skipped when WRITE_CALL_LOG is denied on
                                        // API 23+. In that case the same entries stay unmarked and
                                        // can match again on a later missed call.
                                        boolean isLackPermission=(Build.VERSION.SDK_INT>=23 && !hasPermissions(new String[]{android.Manifest.permission.WRITE_CALL_LOG}));
                                        if(!isLackPermission)
                                        {
                                            ContentValues values = new ContentValues(1);
                                            values.put(CallLog.Calls.NEW, "is_read");
                                            // Marks every unmarked missed call, not only this
                                            // caller's, so none of them match the query above
                                            // again.
                                            appContext.getContentResolver().update(android.provider.CallLog.Calls.CONTENT_URI, values, "type=" + android.provider.CallLog.Calls.MISSED_TYPE + " AND new!='is_read'", null);
                                        }
                                        String textNameNumber;
                                        // For the first missed call the notice shows the name or
                                        // number and the ring seconds. From the second one on, it
                                        // shows only the running count, for example 3 followed by
                                        // the weijiecount string.
                                        AppSettings.missedCalls=AppSettings.missedCalls+1;
                                        if(AppSettings.missedCalls==1)
                                            textNameNumber = appContext.getString(R.string.weijie) + " " + missedCall+"  ("+appContext.getString(R.string.ling)+(callStartTime/1000)+"秒)";
                                        else
                                            textNameNumber = String.valueOf(AppSettings.missedCalls) + appContext.getString(R.string.weijiecount);
                                        // The current time is formatted as "yyyy-MM-dd HH:mm" and
                                        // passed through ContactHelper.formatTime to become the
                                        // notice title.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                        String t = df.format(new Date(System.currentTimeMillis()));
                                        String timeData = ContactHelper.formatTime(t);
                                        showCallInfo(MyReceiver.this,timeData,textNameNumber);
                                    }
                                    cursor.close();
                                }
                            } catch (Exception e) {
                            }

                            // Cleared only here, after a missed call has been handled. An answered
                            // call leaves the old number in place until the next ring overwrites
                            // it.
                            callerNumber = "";
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        inCall =true;
                        break;
                }
                // Saved after the switch so that the next callback can see what state came before
                // it.
                callState=state;
            }catch (Exception e){

            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * The receiver argument is not used. screenLocked is cleared only if removal did not throw.
     */
    public static void hideLockView(MyReceiver receiver)
    {
        try {
            if (lockView != null) {
                try {
                    if(lockView.getParent()!=null)
                        windowManager.removeView(lockView);
                    // A removal that throws IllegalArgumentException skips this line, so
                    // screenLocked keeps its old value.
                    AppSettings.screenLocked = false;
                } catch (IllegalArgumentException e) {
                }
            }
        }catch (Exception e){
        }
    }
    public float dragY,dragStartY;


    /**
     * Shows or refreshes the missed-call notice. Without overlay permission on API 23+ it does
     * nothing. The view and its click listeners are created once, while the title and message are
     * rewritten on every call. Tapping the message goes to FloatViewOpenListener and the clear
     * button goes to FloatViewCloseListener. Any exception is swallowed, which leaves the notice
     * unshown or unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void showCallInfo(MyReceiver receiver,String timeText,String missCall)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(appContext)) {
            return;
        }
        try {
            View aView;
            if(callInfoView==null) {
                aView = View.inflate(appContext, R.layout.activity_infoform, null);
                callInfoMessageText = aView.findViewById(R.id.messagetxt);
                callInfoMessageText.setOnClickListener(new FloatViewOpenListener(receiver));
                ImageButton clearbtn=aView.findViewById(R.id.clearbtn);
                clearbtn.setOnClickListener(new FloatViewCloseListener(receiver));
                callInfoView =aView;
            }else
            {
                aView=callInfoView;
            }
            TextView title = aView.findViewById(R.id.title);
            title.setText(timeText);
            callInfoMessageText.setText(missCall);
            if (callInfoLayoutParams == null) {
                callInfoLayoutParams=new WindowManager.LayoutParams();
                if (android.os.Build.VERSION.SDK_INT >= 26){
                    callInfoLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else{
                    callInfoLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                callInfoLayoutParams.format = PixelFormat.RGBA_8888;
                callInfoLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                callInfoLayoutParams.gravity = Gravity.LEFT| Gravity.TOP;
                callInfoLayoutParams.y=5;
                callInfoLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            if (windowManager == null) {
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            }
            // The getParent check stops a second addView of an attached view, which WindowManager
            // would reject.
            if(aView.getParent()==null)
                windowManager.addView(aView, callInfoLayoutParams);
        }catch (Exception e){
        }
    }
    /**
     * Shows the caller panel unless the number is in the emergency list. Any exception from
     * building the panel is swallowed.
     */
    public static void showContactIfNotBlocked(MyReceiver receiver,String number){
        if(!Arrays.asList(AppSettings.getEmergencyNumbers()).contains(number))
        {
            try {
                receiver.showAnswerView(number);
            }catch (Exception e){
            }
        }
    }
    /**
     * Static entry point for the floating-button listeners. It removes the button and marks it
     * dismissed.
     */
    public static void dismissAd(MyReceiver receiver){
        receiver.removeAdView();
    }
    /**
     * Shows the draggable floating button unless it has been dismissed. The first call builds the
     * view, with FloatViewExpandListener for taps and FloatViewDragListener for drags, and also
     * builds params positioned from settings 54 and 55. Later calls reuse both and only attach the
     * view when it is detached.
     */
    public static void showAdView(MyReceiver receiver){
        if(adDismissed) return;
        if(adView==null) {
            View aView;
            aView = View.inflate(appContext, R.layout.activity_adresult, null);
            ImageButton btn = aView.findViewById(R.id.imageButton);
            btn.setOnClickListener(new FloatViewExpandListener(receiver));
            btn.setOnTouchListener(new FloatViewDragListener(receiver));
            adView=aView;
        }
        if(adLayoutParams==null){
            adLayoutParams=new WindowManager.LayoutParams();
            adLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            adLayoutParams.width= WindowManager.LayoutParams.WRAP_CONTENT;
            adLayoutParams.format = PixelFormat.RGBA_8888;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                adLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                adLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
            adLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // restore the saved position, or start at the horizontal centre
            String strX=SettingsStore.getSetting(54);
            // Settings 54 and 55 hold the saved x and y. When 54 is empty, the button starts at
            // half the screen width with y = 0.
            if(!strX.isEmpty())
            {
                receiver.dragX=Float.parseFloat(strX);
                receiver.dragY=Float.parseFloat(SettingsStore.getSetting(55));
            }else{
                receiver.dragX=ContactHelper.screenWidth/2;
                receiver.dragY=0;
            }
            // The position is copied into the params only when they are first built. After that
            // the params keep whatever x and y they hold.
            adLayoutParams.x=(int) receiver.dragX;
            adLayoutParams.y=(int) receiver.dragY;
        }
        if (windowManager == null) {
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        }
        if(adView.getParent()==null)
            windowManager.addView(adView, adLayoutParams);
    }
    public float touchStartX, dragX,dragStartX;
    /**
     * Sets the dismissed flag first so no later showAdView call adds the button back. It then
     * cancels a pending delayed show and detaches the view now, and once more after 2100 ms if the
     * view is attached by then.
     */
    public final void removeAdView(){
        adDismissed=true;
        handler.removeCallbacks(adClickRunnable);
        if (windowManager!= null && adView != null) {
            try {
                if(adView.getParent()!=null)
                    windowManager.removeView(adView);
            } catch (IllegalArgumentException e) {
            }
        }
        if (windowManager!= null && adView != null) {
            // remove again after a short delay
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    try {
                        if(adView.getParent()!=null)
                            windowManager.removeView(adView);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }, 2100);
        }
    }
    /**
     * Writes the network line on the lock screen from AppSettings.networkType. -1 means
     * disconnected and shows red, 1 means Wi-Fi and shows white, 2 means mobile data and shows
     * orange with a data-usage warning, and any other value clears the text. It returns at once
     * when the lock screen was never built.
     */
    public final void updateConnectionState() {
            try {
                if (lockView == null) return;
                if (AppSettings.networkType == -1){
                    connectionText.setText("网络断开");
                    connectionText.setTextColor(appContext.getResources().getColor(R.color.red));
                }else  if (AppSettings.networkType == 1) {
                    connectionText.setText("手机当前Wifi连网\n不会消耗手机流量");
                    connectionText.setTextColor(appContext.getResources().getColor(R.color.white));
                } else if (AppSettings.networkType == 2) {
                    connectionText.setText("手机当前移动数据连网\n注意流量消耗");
                    connectionText.setTextColor(appContext.getResources().getColor(R.color.Orange));
                } else {
                    connectionText.setText("");
                }
            }catch (Exception e){
            }

    }

    /**
     * Adds the lock screen. lockType 1 shows the swipe hint and enables swipe-to-unlock; lockType
     * 2 shows a 5-second countdown that hides the screen by itself. It returns false without
     * overlay permission on API 23+ or when setup throws, and true when the view is added or
     * already attached. The view and its touch handler are built once; the background, battery
     * text and countdown are refreshed on every call.
     */
    public final boolean showLockScreen(int lockType){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(appContext)) {
            return false;
        }

        unlockMode=(lockType==1);
        try {
            if (lockView == null)
            {
                lockView = View.inflate(appContext, R.layout.activity_lockscreen, null);
                clockText=lockView.findViewById(R.id.digitalClock1);
                dateText=lockView.findViewById(R.id.datetext1);
                weekText=lockView.findViewById(R.id.weektext);
                batteryText=lockView.findViewById(R.id.batterytext);
                connectionText=lockView.findViewById(R.id.connectionStatetext);
                countdownText= lockView.findViewById(R.id.textView1);
                lockLayout=lockView.findViewById(R.id.mainlayout);
                lockLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                lockLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // vertical swipe fades the lock screen and unlocks it past 100px
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // getY is relative to the layout, so the swipe distance below does
                                // not depend on where the window sits.
                                if(unlockMode) touchStartY = event.getY();
                                break;
                            case MotionEvent.ACTION_UP:
                                if(!unlockMode) return true;
                                // A swipe of more than 100 px in either direction unlocks. Alpha
                                // goes back to 1 first so that a reused view starts fully opaque
                                // next time.
                                if(Math.abs(touchStartY-event.getY())>100) {
                                    if (lockView != null) {
                                        v.setAlpha(1);
                                        // Returns to the app before hiding when a return was
                                        // deferred or the main activity was in the foreground.
                                        if(pendingReturn || AppSettings.mainInForeground) {
                                            pendingReturn = false;
                                            returnToApp();
                                        }
                                        hideLockView(MyReceiver.this);
                                    }
                                    return true;
                                }
                                // A swipe too short to unlock snaps the view back to full opacity.
                                v.setAlpha(1);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if(!unlockMode) return true;
                                float far=1;
                                if(Math.abs(touchStartY-event.getY())>10) {
                                    // Fades with distance. With a screen height of 1920 the
                                    // divisor is 64, so a 640 px drag gives 10 and alpha 0.9, and
                                    // a drag of 5120 px or more is capped at 80 and gives alpha
                                    // 0.2. Moves of 10 px or less keep alpha at 1.
                                    far=Math.abs(touchStartY-event.getY())/(ContactHelper.screenHeight/30);
                                    if(far>80) far=80;
                                    far=(100-far)/100;
                                }
                                v.setAlpha(far);
                                break;
                            default:
                        }
                        // Every event is consumed, including in countdown mode, so touches never
                        // reach anything under the lock screen.
                        return true;
                    }
                });
            }
            try {
                // A cached background image in photoDir is used first; the wallpaper branch writes
                // that file.
                File file = new File(AppSettings.photoDir + "/screenimgae.jpg");
                if (file.isFile() && file.exists()) {
                    Drawable backImage = Drawable.createFromPath(AppSettings.photoDir + "/screenimgae.jpg");
                    lockLayout.setBackground(backImage);
                } else {
                    // Reading the wallpaper needs READ_EXTERNAL_STORAGE on API 23+. Without it the
                    // background stays as it was.
                    boolean hasWallpaperPermission=!(Build.VERSION.SDK_INT >= 23 && !hasPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}));
                    if (hasWallpaperPermission) {
                        // A wallpaper that is not a BitmapDrawable makes this cast throw, and the
                        // catch leaves the background unchanged.
                        BitmapDrawable wallpaperDrawable = (BitmapDrawable) WallpaperManager.getInstance(appContext).getDrawable();
                        if (wallpaperDrawable != null) {
                            Bitmap bitmap = wallpaperDrawable.getBitmap();
                            if (bitmap != null) {
                                // Crops only when both sides are larger than the screen. The crop
                                // is centred horizontally and taken from the top: a 2160×2400
                                // bitmap on a 1080×1920 screen is cut at x = 540, y = 0,
                                // 1080×1920.
                                if (bitmap.getWidth() > ContactHelper.screenWidth && bitmap.getHeight() > ContactHelper.screenHeight) {
                                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - ContactHelper.screenWidth) / 2, 0, ContactHelper.screenWidth, ContactHelper.screenHeight);
                                }
                                BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
                                lockLayout.setBackground(drawable);
                                // Saved under the cached name so that the next call takes the file
                                // branch above.
                                ContactHelper.saveBitmap(bitmap, AppSettings.photoDir, "screenimgae.jpg");
                            }
                        }
                    }
                }
            }catch (Exception e){
            }
            // Resetting lastDay makes the next updateClock rewrite the date and lunar lines.
            lastDay=-1;
            // Shows the last battery values this instance received, because the battery broadcast
            // updates the text only while a lock screen exists.
            updateBatteryText( batteryStatus,  batteryLevel);
            if (lockType==1)
                countdownText.setText(appContext.getString(R.string.unlockscreentxt));
            else if(lockType==2) {
                // countdownRunnable decrements before displaying, so the text goes 5, 4, 3, 2, 1
                // and hides on reaching 0. A countdown still running starts again from 5.
                countdownSeconds=5;
                countdownText.setText(String.format(appContext.getString(R.string.unlockscreentxt1),(countdownSeconds)));
                handler.removeCallbacks(countdownRunnable);
                handler.postDelayed(countdownRunnable, 1000);
            }
            if (lockLayoutParams == null) {
                // The no-argument LayoutParams constructor defaults to MATCH_PARENT width and
                // height, so the lock screen covers the whole display.
                lockLayoutParams=new WindowManager.LayoutParams();
                lockLayoutParams.format = PixelFormat.RGBA_8888;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    lockLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    lockLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // Unlike the other overlays, these flags leave out FLAG_NOT_FOCUSABLE and
                // FLAG_NOT_TOUCH_MODAL, so this window takes focus and all touches.
                lockLayoutParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            }
            if (windowManager == null) {
                windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            }
            if(lockView.getParent() == null)
            {
                windowManager.addView(lockView, lockLayoutParams);
            }
        }catch (Exception e1){
            return false;
        }
        return true;
    }
    /**
     * Dispatches on the intent action. Screen off/on drive the lock screen and the deferred return
     * to the app. The hourly alarm announces the time, checks the check-in reminder and
     * reschedules itself. The time tick, battery, home-key and app-defined actions update
     * announcements, text, overlays or the floating button.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // On screen off, outside a call: add the top strip, show the swipe lock unless setting 9
        // is "0", and schedule a return to the app in 5 s when setting 43 is not "0" or a return
        // is pending.
        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            AppSettings.screenLocked =true;
            screenOff=true;
            if(!inCall) {
                showTopNullView();
                if (!SettingsStore.getSetting(9).equals("0"))
                {
                    showLockScreen(1);
                }
                if (!SettingsStore.getSetting(43).equals("0")|| pendingReturn) {
                    handler.postDelayed(returnRunnable, 5000);
                }
            }
        }else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            screenOff=false;
            // hourMode is recomputed here so that a change to setting 32 shows up the next time
            // the screen turns on.
            hourMode=(SettingsStore.getSetting(32).equals("1"))?1:0;
            updateClock(true,hourMode);
            // The network line is refreshed only on API 21 and above.
            if(Build.VERSION.SDK_INT>=21)
                updateConnectionState();
            // The scheduled return is cancelled only when it came from setting 43. A return
            // deferred by the home key still fires after the screen comes back on.
            if (!SettingsStore.getSetting(43).equals("0") && !pendingReturn) handler.removeCallbacks(returnRunnable);
            // Setting 52 equal to "1" means a check-in reminder fired while the screen was off. It
            // is cleared and the Safety screen is opened now.
            if(SettingsStore.getSetting(52).equals("1"))
            {
                SettingsStore.setSetting("0",52);
                ContactHelper.openSafety();
            }
            // With the lock screen turned off, screen-on alone clears screenLocked.
            if (SettingsStore.getSetting(9).equals("0"))
                AppSettings.screenLocked =false;

        } else if (action.equals("TIMER_ACTION_AlarmClock"))
        {
            // Hourly alarm. It announces the time, runs the check-in reminder when setting 48 is
            // "1", then reschedules itself for the next hour.
            ContactHelper.announceTime();
            // check-in reminder once the configured number of days has passed
            if(SettingsStore.getSetting(48).equals("1")){
                String days=SettingsStore.getSetting(49);
                if(!days.isEmpty()){
                    String strDate=SettingsStore.getSetting(50);
                    if(!strDate.isEmpty()){
                        // Setting 50 is a time such as "08:30", and only its hour is compared. The
                        // reminder fires anywhere in hour 8, or at 07:59, because hour ==
                        // currentHour + 1 and minute >= 59.
                        String[] timeParts = strDate.split(":");
                        boolean inTime = true;
                        if (timeParts.length > 0) {
                            int hour = Integer.parseInt(timeParts[0]);
                            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                            inTime = hour == currentHour || (hour == currentHour + 1 && Calendar.getInstance().get(Calendar.MINUTE) >= 59);
                        }
                        if(inTime)
                        {
                            ContactHelper.lastCheckInDate=SettingsStore.getSetting(51);
                            if(ContactHelper.lastCheckInDate.isEmpty())
                            {
                                // With no stored last check-in, a fixed start date is stored so
                                // the due time below can still be computed.
                                ContactHelper.lastCheckInDate="2023-01-01";
                                SettingsStore.setSetting(ContactHelper.lastCheckInDate,51);
                            }
                            try {
                                ContactHelper.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                // The built text looks like "<date> 08:30:00". The "yyyy-MM-dd
                                // HH:mm" pattern parses from the start and ignores the trailing
                                // ":00".
                                ContactHelper.lastCheckInDate=ContactHelper.lastCheckInDate+" " + strDate+":00";
                                java.util.Date date = ContactHelper.dateFormat.parse(ContactHelper.lastCheckInDate);
                                long dueTime = date.getTime();
                                // Due time is the last check-in plus (days + 1) days. With days
                                // "3" and a last check-in on day D at 08:30, it is due from day D
                                // + 4 at 08:30.
                                dueTime+=(Integer.parseInt(days)+1)*24*60*60*1000L;
                                long dayMillis=System.currentTimeMillis();
                                if (dayMillis>=dueTime){
                                    ContactHelper.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    // Today's date is stored as the new last check-in, so the next
                                    // due time counts from today.
                                    ContactHelper.lastCheckInDate=ContactHelper.dateFormat.format(new java.util.Date(dayMillis));
                                    SettingsStore.setSetting(ContactHelper.lastCheckInDate,51);
                                    String msgString = "打卡时间到";
                                    ContactHelper.speaker.speak(msgString, 0.7f);
                                    // With the screen on, the Safety activity is started now.
                                    // Otherwise setting 52 is set so that SCREEN_ON opens it.
                                    if(!screenOff)
                                    {
                                        Intent i = new Intent(ContactHelper.activity, Safety.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        ContactHelper.activity.startActivity(i);
                                        SettingsStore.setSetting("0",52);
                                    }else
                                    {
                                        // opened on the next SCREEN_ON
                                        SettingsStore.setSetting("1",52);
                                    }
                                }
                            } catch (ParseException ignored) {
                            }
                        }
                    }
                }
            }
            // reschedule this alarm for the next time
            if(Build.VERSION.SDK_INT>=19) {
                try {
                    if(alarmManager==null) alarmManager = (AlarmManager) appContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if(alarmManager!=null)
                    {
                        // Rebuilt from the received intent with request code 0, so it matches the
                        // pending alarm. Cancelling first leaves only one alarm, set for the next
                        // hour: setAlarmClock on API 21+, setExact on API 19–20. Below API 19 the
                        // alarm is not rescheduled here.
                        alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
                        alarmManager.cancel(alarmIntent);
                        long nextHourTime = ContactHelper.nextHourMillis();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(nextHourTime, alarmIntent), alarmIntent);
                        else
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextHourTime, alarmIntent);
                    }
                }catch (Exception ignored){
                }

            }
        }
        else if (action.equals(Intent.ACTION_TIME_TICK)) {
            // Runs every minute. It calls the time announcement and stops an active location
            // request.
            ContactHelper.announceTime();
            if(AppSettings.locating)LocationHelper.abortLocating(context);
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // 0: discharging, 1: charging, 2: full
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
            batteryStatus = isCharging ? 1 : 0;
            batteryStatus = isFull ? 2 : batteryStatus;
            try {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // For example, level 45 and scale 100 give 0.45, shown as 45%. If both extras are
                // missing, -1 / -1 gives 1.0.
                double level = (double) rawlevel / scale;
                batteryLevel =level;
                // The level is stored even when no lock screen exists, so that showLockScreen can
                // show it later.
                if(lockView!=null) {
                    updateBatteryText(batteryStatus, level);
                }
            } catch (Exception e) {
            }
        } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            // For the "homekey" reason: add the top strip. When setting 17 is "2", return to the
            // app now and again in 5 s, and outside a call show the countdown lock and refresh the
            // clock. Otherwise only mark the return as pending.
            endReason = intent.getStringExtra("reason");
            if (TextUtils.equals(endReason, "homekey"))
            {
                showTopNullView();
                if(SettingsStore.getSetting(17).equals("2")){
                    returnToApp();
                    handler.postDelayed(returnRunnable, 5000);
                    if(!inCall){
                        if (showLockScreen(2))
                            updateClock(true,hourMode=(SettingsStore.getSetting(32).equals("1"))?1:0);
                    }
                }else
                {
                    pendingReturn=true;
                }
            } else if (TextUtils.equals(endReason, "recentapps")) {
            }
        } else if (action.equals("com.example.oldmanphone.ACTION_ADCLICK")) {
            // Without overlay permission on API 23+, the click action is ignored and the dismissed
            // flag stays as it was.
            if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext)){
                adDismissed=false;
                handler.postDelayed(adClickRunnable, 2000);
            }
        }else if (action.equals("com.example.oldmanphone.ACTION_ADoff")) {
            // Same effect as dismissAd: marks the button dismissed and removes it.
            removeAdView();
        }else if (action.equals("com.example.oldmanphone.ACTION_connectionstate")) {
            // Sent by the app when the network type changes. It refreshes the lock-screen network
            // line if the lock screen exists.
            updateConnectionState();
        }
    }
    /**
     * Writes the battery line. Status 1 shows a charging prefix with the percent, status 2 shows a
     * full message with no percent, and anything else shows the plain level. The percent is
     * floored, so 0.456 shows 45.
     */
    @SuppressLint("SetTextI18n")
    public final void updateBatteryText(int status,double batLevel){
        try {
            if (lockView == null)
                return;
            if (status == 1)
                batteryText.setText("正在充电  " + String.valueOf((int) Math.floor(batLevel * 100)) + "%");
            else if (status == 2)
                batteryText.setText("已充满电");
            else
                batteryText.setText("电量" + String.valueOf((int) Math.floor(batLevel * 100)) + "%");
        }catch (Exception e){
        }

    }
    /**
     * Returns true below API 23 and for an empty array. Otherwise it returns false as soon as one
     * permission is not granted.
     */
    public final boolean hasPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (appContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Adds a wrap-content, non-focusable strip at the top-right that also shows over the keyguard.
     * Without overlay permission on API 23+ it does nothing. The view and params are built once
     * and attached only when detached.
     */
    public final void showTopNullView() {
        if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.M || Settings.canDrawOverlays(appContext)){
            try {
                if(topNullView==null) {
                    topNullView = View.inflate(appContext, R.layout.activity_topnull, null);
                }
                if (topNullLayoutParams == null) {
                    topNullLayoutParams = new WindowManager.LayoutParams();
                    if (android.os.Build.VERSION.SDK_INT >= 26){
                        topNullLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }else{
                        topNullLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    }
                    topNullLayoutParams.format = PixelFormat.RGBA_8888;
                    topNullLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                    topNullLayoutParams.gravity = Gravity.RIGHT| Gravity.TOP;
                    topNullLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    topNullLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                if (windowManager == null) {
                    windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                }
                if(topNullView.getParent()==null)
                    windowManager.addView(topNullView, topNullLayoutParams);
            } catch (Exception e) {

            }
        }
    }
    /**
     * Builds and shows the caller panel, then speaks a prompt. It looks up the contact's name,
     * photo and id by number and chooses a tag: 3 for a blacklisted number, 4 for an unknown
     * caller when setting 1 is "1", or 2 when setting 5 is not "0". The tag sets the panel's
     * background and tip. Without overlay permission on API 23+ it returns before showing or
     * speaking anything.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void showAnswerView(String number) {
        String tipString=appContext.getString(R.string.cometel);
        boolean canReadContacts=!(Build.VERSION.SDK_INT >= 23 && !hasPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}));
        String photoId=null;
        String nameStr="";
        long contactId=0;
        try {
            if (canReadContacts) {
                String[] columns = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,};
                // One "REPLACE(data1,' ','') =?" clause is added per normalized form of the number
                // and joined with "or". Two forms give "… =? or … =?", and stored numbers are
                // compared with spaces removed.
                String[] numberArr = ContactHelper.normalizeNumbers(number);
                String selection = "";
                for (int i = 0; i < numberArr.length; i++) {
                    if(!selection.isEmpty()) selection+=" or ";
                    selection += " REPLACE(data1,' ','') =?";
                }
                Cursor cursor = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, selection, numberArr, null);
                if (cursor != null) {
                    // Only the first matching row is used. With no match the name stays empty, and
                    // the number is spoken instead.
                    if (cursor.moveToFirst()) {
                        photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                        nameStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    }
                    cursor.close();
                }
            }
        }catch (Exception e){}
        tipString=(nameStr.equals("")?number:nameStr)+tipString;
        String textTag=null;
        String textMessage="";
        // A blacklisted number gets tag 3, its warning text, and an empty spoken prompt.
        if(ContactHelper.isBlacklisted(number)) {
            textMessage = "黑名单";
            textTag="3";
            tipString="";
        }
        // The unknown-caller warning needs contacts to be readable, so a missing permission does
        // not mark every caller as unknown.
        if(textTag==null && SettingsStore.getSetting(1).equals("1") && nameStr.equals("") && canReadContacts){
            textMessage="谨慎接听";
            tipString=tipString+"、"+"谨慎接听";
            textTag="4";
        }
        if(textTag==null &&!SettingsStore.getSetting(5).equals("0")) textTag="2";
        if(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(appContext)){
            return;
        }
        try {
            // A panel left attached from an earlier ring is detached here and re-added below with
            // new content.
            if(answerView!=null) {
                try {
                    if (answerView.getParent() != null)
                        windowManager.removeView(answerView);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (answerView == null) {
                answerView=View.inflate(appContext, R.layout.activity_answercallview,null);
                answerLayout=answerView.findViewById(R.id.mainlayout);
                answerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // drag the panel vertically
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw screen coordinates are used because the window moves under
                                // the finger while it is dragged.
                                touchStartY = event.getRawY();
                                dragStartY = answerLayoutParams.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Moves of under 5 px from the current position are ignored. For
                                // example, start y 200 and a finger moved 3 px gives dragY 203,
                                // and the window stays put.
                                dragY = event.getRawY()-touchStartY+dragStartY;
                                if(Math.abs(Math.abs(dragY)-Math.abs(answerLayoutParams.y))<5)
                                    break;
                                answerLayoutParams.y = (int) dragY;
                                if(answerView.getParent()!=null)
                                    windowManager.updateViewLayout(answerView, answerLayoutParams);
                                break;
                        }
                        return true;
                    }
                });
            }
            if(textTag.equals("2") || textTag.equals("3") || textTag.equals("4")){
                TextView tipText = answerView.findViewById(R.id.textView1);
                tipText.setText(textMessage);
                // Tags 3 and 4 show the tip on a warning background. Tag 2 puts back the plain
                // background and hides the tip, which a reused panel may still show.
                if(textTag.equals("3"))
                {
                    answerLayout.setBackgroundResource(R.drawable.corners_darkred);
                    tipText.setVisibility(View.VISIBLE);
                }else if(textTag.equals("4"))
                {
                    answerLayout.setBackgroundResource(R.drawable.corners_onarge);
                    tipText.setVisibility(View.VISIBLE);
                }else
                {
                    answerLayout.setBackgroundResource(R.color.answerback);
                    tipText.setVisibility(View.GONE);
                }
            }
            ImageView photoView = (ImageView) answerView.findViewById(R.id.photo);
            TextView nameView = (TextView) answerView.findViewById(R.id.name);
            TextView phoneView = (TextView) answerView.findViewById(R.id.phone);
            nameView.setText(nameStr);
            phoneView.setText(number);
            try {
                Drawable d=ContactHelper.loadContactPhoto(contactId,number,photoId);
                if(d!=null)
                    photoView.setImageDrawable(d);
            } catch (Exception e) {
            }
            ImageButton closeButton = (ImageButton) answerView.findViewById(R.id.closebtn);
            // The close listener is set again on each call. It only detaches the panel, which the
            // next ring reattaches.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (answerView != null) {
                        try {
                            if(answerView.getParent()!=null)
                                windowManager.removeView(answerView);
                        } catch (IllegalArgumentException e) {

                        }
                    }
                }
            });
            if (answerLayoutParams == null) {
                answerLayoutParams=new WindowManager.LayoutParams();
                answerLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                answerLayoutParams.format = PixelFormat.RGBA_8888;
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O)
                {
                    answerLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }else {
                    answerLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                answerLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  |WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                // With NO_GRAVITY, x and y are measured from the centre of the screen. y starts at
                // 0 and then keeps the last dragged value.
                answerLayoutParams.gravity = Gravity.NO_GRAVITY;
            }
            if (windowManager == null) {
                windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            }
            if(answerView.getParent()==null)
                windowManager.addView(answerView,answerLayoutParams);

        } catch (Exception e1) {
        }
        // Spoken after the panel is shown, unless setting 37 is "0". For tag 3 the text is empty.
        if(!SettingsStore.getSetting(37).equals("0")) ttsHelper.speak(tipString, 1);
    }
    /**
     * Refreshes the lock-screen clock and, when the day changes, the lunar and date lines. With
     * useTimer it schedules the next refresh just after the coming minute starts. When lockView is
     * null it cancels the pending refresh, which ends the per-minute loop.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public final void updateClock(boolean useTimer,int hourMode) {
        if (lockView == null) {
            handler.removeCallbacks(clockRunnable);
            return;
        }
        try {
            timeText = "";
            hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // In 12-hour mode only hours 13–23 have 12 subtracted: 13 shows "01", 12 stays "12",
            // and 0 stays "00".
            timeText = (hourMode == 1) ? ((hourOfDay > 12) ? (String.format("%02d", hourOfDay - 12)) : (String.format("%02d", hourOfDay))) : (String.format("%02d", hourOfDay));
            timeText += ":" + String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE));
            clockText.setText(timeText);
            if(lastDay!=Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
            {
                lastDay=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                LunarCalendar dateInfo = new LunarCalendar(Calendar.getInstance());
                weekText.setText(dateInfo.getYear() + appContext.getString(R.string.year) + " " + dateInfo.toString() );
                dateText.setText((Calendar.getInstance().get(Calendar.MONTH)+1)+ appContext.getString(R.string.month) +
                        Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + appContext.getString(R.string.day) + "  " +
                        weekNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1]);
            }
            if(useTimer) {
                // next update just after the coming minute starts; one pending update at most
                long delayMillis=(60 - Calendar.getInstance().get(Calendar.SECOND)+1)*1000;
                handler.removeCallbacks(clockRunnable);
                handler.postDelayed(clockRunnable, delayMillis);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Must run before any broadcast or call callback. It stores the context and builds the weekday
     * names in Calendar order, Sunday first.
     */
    public void init(Context context)
    {
        appContext=context;
        weekNames = new String[]{
                appContext.getString(R.string.week7), appContext.getString(R.string.week1), appContext.getString(R.string.week2),
                appContext.getString(R.string.week3), appContext.getString(R.string.week4), appContext.getString(R.string.week5),
                appContext.getString(R.string.week6)
        };

    }
    /**
     * Brings the app back. It first moves this package's task (searched among up to 20 running
     * tasks) to the front along with home, then starts TopnullActivity in a new task. Each step
     * has its own catch, so a failure in the first does not stop the second.
     */
    public final void returnToApp() {
        try {
            ActivityManager activityManager=(ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(20);
            for (ActivityManager.RunningTaskInfo task : runningTaskInfo){
                if (task.baseActivity.getPackageName().equals(appContext.getPackageName())){
                    activityManager.moveTaskToFront(task.id,ActivityManager.MOVE_TASK_WITH_HOME);
                    break;
                }
            }
            runningTaskInfo.clear();

        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent(appContext, TopnullActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }catch (Exception e)
        {}

    }

}
