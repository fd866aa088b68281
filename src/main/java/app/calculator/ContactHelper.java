/*
 * Static helpers used across the app once init has stored the Activity: contact photos and
 * lookups, blacklist checks, dialing, network detection, message storage, date formatting and
 * hourly time announcements. Run init first, because most methods use the static activity, its
 * content resolver, or the paths that init writes into AppSettings and DbHelper. Placing a call
 * runs from callNumber through isBlacklisted and checkContactStatus, and both of those expand the
 * number with normalizeNumbers before matching it. announceTime keeps state between calls in
 * lastHour, hourOffset, hourConfig and minuteText, and speaks either through the speech engine or
 * by chaining recorded clips built from toSpeechIds.
 */
package app.calculator;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.example.oldmanphone.Messagebox;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Safety;
import com.example.oldmanphone.callblacktishi;

import app.io.SettingsStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static, so all callers share state through the public fields below.
 */
public class ContactHelper {

    public static Activity activity; //活动界面对象
    /**
     * Shared formatter that saveMessage and formatTime each replace with a new yyyy-MM-dd HH:mm
     * instance, so stored message times and parsed times use one pattern.
     */
    public static DateFormat dateFormat;
    /**
     * announceTime uses it when AppSettings.speechAvailable is set, passing the built sentence
     * together with 0.7f.
     */
    public static SpeechHelper speaker = new SpeechHelper();
    //监听器
    public static StateListener listener;
    /**
     * getNetworkType sends this only when it is called with a null context, and only after it has
     * updated AppSettings.networkType.
     */
    public static Intent connectionIntent = new Intent(
            "com.example.oldmanphone.ACTION_connectionstate");
    /**
     * Size in pixels, filled by init from the default display metrics; it stays zero until init
     * runs.
     */
    public static int screenWidth;
    public static int screenHeight;

    // 播报时间
    public static int lastHour = -1;
    /**
     * announceTime resets this to 0 at the start of each call and, once it decides to speak,
     * overwrites it with the hour to say, so between calls it holds the last spoken hour.
     */
    public static int hourOffset = 0; // 距离下一个整点小时的小时偏移量
    /**
     * Holds the 24-character hour mask read by announceTime, which then reuses it for the
     * late-announcement counter string.
     */
    public static String hourConfig;
    /**
     * Two-digit minute to speak, or "00" when announceTime rounded up to the next hour; "00" drops
     * the minute part.
     */
    public static String minuteText;
    public static String lastCheckInDate;

    /**
     * 初始化asdk
     */
    public static void initAdSdk(Context context) {
        try {
            //获取appName
            String appName = "";
            // Setting 28 supplies the application id, and an empty value falls back to the literal
            // below.
            appName = SettingsStore.getSetting(28);
            if (appName.isEmpty()) {
                appName = "YOUR_GDT_APP_ID";
            }
            //控制广告
            AppSettings.adSdkReady = false;
            com.qq.e.comm.managers.setting.GlobalSetting.setEnableCollectAppInstallStatus(true);
            com.qq.e.comm.managers.GDTAdSdk.initWithoutStart(context,appName);
            com.qq.e.comm.managers.GDTAdSdk.start(new com.qq.e.comm.managers.GDTAdSdk.OnStartListener() {
                public void onStartSuccess() {
                }

                public void onStartFailed(Exception e) {
                }
            });
            // The flag is set once start has been requested. The start callbacks are empty, so a
            // failed start still leaves it true, while an exception thrown earlier leaves it
            // false.
            AppSettings.adSdkReady=true;
        }catch (Exception e){}
    }

    /**
     * Returns a contact picture. A cached file in contactPhotoDir named after displayName is used
     * first. Otherwise it reads the contact's photo stream, and returns null when hasPhotoNum is
     * null or "0", when READ_CONTACTS is not granted, or when any step throws.
     */
    public static Drawable loadContactPhoto(long contactId,String displayName,String hasPhotoNum){
        Drawable returnDrawable=null;
        try{
            // The cache key is the display name, so two contacts with the same name share one
            // cached file.
            File photoFile=new File(AppSettings.contactPhotoDir+"/"+displayName+".jpg");
            if(photoFile.exists()){
                returnDrawable=Drawable.createFromPath(photoFile.getPath());
            }else{
                //判断是否有头像
                if(hasPhotoNum==null||hasPhotoNum.equals("0")){
                    return null;
                }
                //检查权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!ContactHelper.checkPermissions(new String[] {Manifest.permission.READ_CONTACTS})){
                        return null;
                    }
                }
                Uri photoUri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                // Uses the static activity's content resolver, so init must have run.
                InputStream pic = ContactsContract.Contacts
                        .openContactPhotoInputStream(ContactHelper.activity.getContentResolver(), photoUri);

                returnDrawable=Drawable.createFromStream(pic,"bmp");
                if (pic != null) pic.close();
            }
        }catch (Exception e){}
        return returnDrawable;
    }


    /**
     * 检测网络连接状态
     * null 表示只检查机器状态，并通过广播返回，-1未连接网络，1为wifi连接，2为移动网络连接，3为未知
     */
    public static int getNetworkType(Context con) {
        // Starts at -1, so a null ConnectivityManager reports no connection.
        int connectType = -1;
        try {
            // A null context falls back to the static activity, and this null case also triggers
            // the broadcast below.
            Context appContext = (con == null ? ContactHelper.activity : con).getApplicationContext();
            ConnectivityManager cm = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = null;
                // androidM版本提供最新的网络检测方案
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network nw = cm.getActiveNetwork();
                    // A null capabilities object (no active network) maps to -1. Wi-Fi is tested
                    // before cellular, so a network reporting both transports counts as 1, and any
                    // other transport gives 3.
                    NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                    if (actNw == null) {
                        connectType = -1;
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectType = 1;
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectType = 2;
                    } else {
                        connectType = 3;
                    }
                } else {
                    // 低于M版本的检测都已经废弃
                    info = cm.getActiveNetworkInfo();
                    // On the pre-M path, a null or disconnected NetworkInfo means -1.
                    if (info == null || !info.isConnected()) {
                        connectType = -1;
                    } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectType = 1;
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectType = 2;
                    } else {
                        connectType = 3;
                    }
                }
            }
            // The result is stored in AppSettings before the broadcast, so receivers can read it when
            // the intent arrives.
            AppSettings.networkType = connectType;
            if (con == null) {
                // 发出广播
                activity.sendBroadcast(connectionIntent);
            }
        } catch (Exception e) {
        }
        return connectType;
    }

    /**
     * 保存消息到数据库
     */
    public static void saveMessage(String fType, String fTitle, String fText) {
        DbHelper dbHelper = new DbHelper();
        // Type "4" keeps at most one row, because earlier type-4 messages are deleted before the
        // new one is inserted.
        if (fType.equals("4")) {
            dbHelper.ensureOpen();
            DbHelper.db.execSQL("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)");
            DbHelper.db.execSQL("delete from information where infotype=4");
        }
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.getDefault());
        String gettime = dateFormat.format(new Date(System
                .currentTimeMillis()));
        // The order matches the insert column list: infotype, title, txt, readyet, time. readyet
        // is stored as "1".
        Object args[] = {fType, fTitle, fText, "1", gettime};
        dbHelper.ensureOpen();
        // The table is created again here because types other than "4" skip the block above.
        DbHelper.db.execSQL("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)");
        DbHelper.db.execSQL("insert into information (infotype,title,txt,readyet,time) values (?,?,?,?,?)", args);
        dbHelper.checkOpen();
        AppSettings.unreadInfo = 1; // 标识有新的未读消息
        if (listener != null) {
            listener.showStatus(1, "");
        }
    }

    /**
     * 初始化
     */
    public static void init(Activity activitylocal) {
        // Must run before any other helper that uses activity, DbHelper or the AppSettings
        // directory paths.
        DbHelper.dbPath = activitylocal.getFilesDir().getPath();	//设置数据库的存放地址
        ContactHelper.activity = activitylocal;
        AppSettings.cacheDir = activitylocal.getCacheDir().getPath();
        // All four directories sit under the app's files directory. The mkdir calls below create
        // only the last level, which is enough because the files directory itself exists.
        AppSettings.photoDir = activitylocal.getApplicationContext().getFilesDir().getAbsolutePath() + "/photo";
        AppSettings.voiceDir = activitylocal.getApplicationContext().getFilesDir().getAbsolutePath() + "/voice";
        AppSettings.appIconDir = activitylocal.getApplicationContext().getFilesDir().getAbsolutePath() + "/appicon";
        AppSettings.contactPhotoDir = activitylocal.getApplicationContext().getFilesDir().getAbsolutePath() + "/connact";
        File directory = new File(AppSettings.voiceDir);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File directory1 = new File(AppSettings.photoDir);
        if (!directory1.exists()) {
            directory1.mkdir();
        }
        File directory2 = new File(AppSettings.appIconDir);
        if (!directory2.exists()) {
            directory2.mkdir();
        }
        File directory3 = new File(AppSettings.contactPhotoDir);
        if (!directory3.exists()) {
            directory3.mkdir();
        }
        //获取尺寸屏幕信息
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads the display size through the activity's window manager, so the values reflect the
        // size when init ran.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    // 播报整点时间
    public static boolean announceTime() {
        // Locks on the static activity so concurrent callers cannot interleave updates to lastHour
        // and the other shared fields; if init has not set activity, synchronizing on null throws.
        synchronized (activity) {
            hourOffset = 0;
            try {
                // The first call after start only records the current hour (else branch) and
                // announces nothing, so starting in the middle of an hour does not speak.
                if(lastHour != -1){
                    // Setting 12 equal to "0" turns announcements off.
                    if(SettingsStore.getSetting(12).equals("0")){
                        return false;
                    }

                    // 判断是否需要+1
                    if(Calendar.getInstance().get(Calendar.MINUTE) >= 59 &&
                            Calendar.getInstance().get(Calendar.SECOND) > 30) {
                        // From hh:59:31 on, the call counts as the next hour; for example,
                        // 10:59:45 is treated as 11 with minute "00".
                        hourOffset = 1;
                    }
                    // 重复播报屏蔽
                    if(lastHour != (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hourOffset) % 24){
                        // The hour is taken modulo 24, so 23:59:45 becomes 0. A second call within
                        // an hour already handled returns false through the else branch.
                        lastHour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hourOffset) % 24;
                        //根据配置看是否需要播报此时间点
                        hourConfig = SettingsStore.getSetting(13);
                        if (hourConfig.isEmpty()) {
                            // In the default mask, characters 0–5 and 23 are "0" and 6–22 are "1",
                            // so hours 6 through 22 are announced.
                            hourConfig = "000000111111111111111110";
                        }
                        // The character at index lastHour decides whether to speak. lastHour is
                        // already updated, so a skipped hour is not retried later in that same
                        // hour.
                        if(!hourConfig.substring(lastHour, lastHour + 1).equals("1")) {
                            return false;
                        }
                    }else{
                        return false;
                    }
                }else{
                    lastHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    return false;
                }

                // 记录未能在整点报时的次数
                if (hourOffset == 0 && Calendar.getInstance().get(Calendar.MINUTE) > 0) {
                    try {
                        hourConfig = SettingsStore.getSetting(47);
                        // An empty counter starts at 1. The third late announcement (counter 3)
                        // sets setting 12 to "0" and posts a type-4 notice. Later counts go past 3
                        // and never equal it again, so a re-enabled feature is not switched off a
                        // second time.
                        int currentValue = TextUtils.isEmpty(hourConfig) ? 1 : Integer.parseInt(hourConfig) + 1;
                        // 第三次未能整点报时则关闭此功能
                        if (currentValue == 3) {
                            SettingsStore.setSetting("0", 12);
                            ContactHelper.saveMessage("4", "报时功能提醒", "此设备暂没能实现整点报时已关闭此功能,再次手动打开将不会自动关闭");
                        }
                        SettingsStore.setSetting(String.valueOf(currentValue), 47);
                    } catch (Exception e) {
                    }
                }

                // 提前进位到下一整点时分钟记为00
                minuteText = hourOffset  == 0 ? String.format("%02d", Calendar.getInstance().get(Calendar.MINUTE) % 60) : "00";
                // From here hourOffset holds the hour to speak, not an offset. With setting 32 at
                // "1", hours 13–23 become 1–11, while 0 and 12 are kept.
                hourOffset = lastHour;
                // 是否开启12小时制
                if (SettingsStore.getSetting(32).equals("1") && hourOffset > 12) {
                    // 注意清晨0点需要报时,不再做-12的处理
                    hourOffset = hourOffset - 12;
                }
                // Example with setting 32 at "1" at 14:05 gives "现在时间、下午两点05分". getPeriodOfDay
                // receives the 24-hour lastHour, and only the value 2 is spoken as "两".
                String speechContent = "现在时间、";
                // 使用语音合成播报
                if (AppSettings.speechAvailable) {
                    // 是否开启时段区分
                    if (SettingsStore.getSetting(32).equals("1")) {
                        speechContent = "现在时间、" + getPeriodOfDay(lastHour);
                    }
                    speechContent += hourOffset == 2 ? "两" : "" + hourOffset;
                    speechContent  += "点";
                    // 分钟时长处理 0分钟不播报
                    if(!minuteText.equals("00")) {
                        speechContent+= minuteText + "分";
                    }
                    // 播放提示音
                    AudioController.playSounds(activity.getApplication(), new int[]{R.raw.ding}, 0);
                    ContactHelper.speaker.speak(speechContent, 0.7f);
                    return true;
                }else{
                    // 使用录音拼接播报
                    int[] itemRaw = toSpeechIds(String.valueOf(ContactHelper.hourOffset));
                    int[] minuteRaw = null;
                    // Three fixed slots hold ding, "now time" and the hour suffix; a spoken minute
                    // adds its digits plus one slot for the minute suffix. At 14:05 with 12-hour
                    // mode off, that is 2 + 3 + 2 + 1 = 8 clips: ding, nowtime, 10, 4, dian, 0, 5,
                    // minute.
                    int arraySize = itemRaw.length + 3;
                    if (!minuteText.equals("00")) {
                        // minuteText always has two digits, so "05" yields [0, 5] and the zero is
                        // voiced.
                        minuteRaw = toSpeechIds(String.valueOf(minuteText));
                        // 加上分钟数字和"分"字
                        arraySize = arraySize + minuteRaw.length + 1;
                    }
                    int[] soundsId = new int[arraySize];
                    // 提示音
                    soundsId[0] = R.raw.ding;
                    // 现在时间
                    soundsId[1] = R.raw.nowtime;
                    // 2点读作"两"点
                    int i = 2;
                    // Only a lone 2 uses the dedicated clip; 12 gives [10, 2] and is played digit
                    // by digit.
                    if( itemRaw.length == 1 && itemRaw[0] == 2) {
                        soundsId[i] = R.raw.two;
                        i++;
                    } else {
                        // 小时数字
                        for (int j = 0; j < itemRaw.length; j++) {
                            soundsId[i] = AudioController.soundResId(itemRaw[j]);
                             i++;
                        }
                    }
                    // 点
                    soundsId[i++] = R.raw.dian;
                    if (!minuteText.equals("00")) {
                        // 分钟数字
                        for (int j = 0; j < minuteRaw.length; j++) {
                            soundsId[i] = AudioController.soundResId(minuteRaw[j]);
                            i++;
                        }
                        // 分字
                        soundsId[i] = R.raw.minute;
                    }
                    AudioController.playSounds(activity, soundsId, 0);
                    return true;
                }
            } catch (Exception e) {

            }
            // Reached only when an exception was caught: nothing was announced.
            return false;
        }
    }

    //打电话
    public static void callNumber(String phoneNum) {
        Intent callIntent = null;
        //检测是否紧急呼叫号码
        if (Arrays.asList(AppSettings.getEmergencyNumbers()).contains(phoneNum)) {
            // Emergency numbers skip the blacklist and contact checks and go straight to the
            // system emergency dialer component.
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
            callIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.EmergencyDialer"));
            activity.startActivity(callIntent);
        } else {
            // A blacklisted number skips the contact lookup and is given 0.
            boolean isBlackNum = isBlacklisted(phoneNum); // 验证黑名单
            // With istoMainData true, checkContactStatus also returns 1 when the contacts-only
            // setting is off. Both -1 (error or no permission) and 0 lead to the warning screen
            // below.
            int checkResult = isBlackNum ? 0 : checkContactStatus(phoneNum,true);
            // 非黑名单且允许拨打的号码直接拨打
            if (!isBlackNum && checkResult == 1) {
                dialNumber(activity, phoneNum);
            }else{
                // The warning screen receives the number and a text chosen by whether the number
                // was blacklisted.
                callIntent = new Intent();
                callIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                callIntent.putExtra("phoneNumber", phoneNum);
                callIntent.putExtra("titext",
                        isBlackNum ? activity.getString(R.string.callblacktishi)
                                : activity.getString(R.string.callkunowtishi));
                callIntent.setClass(activity, callblacktishi.class);
                activity.startActivity(callIntent);
            }
        }
    }

    /**
     * 拨打电话（直接拨打
     */
    public static boolean dialNumber(Context context, String number) {
        // Returns false without placing a call when CALL_PHONE is not granted (checked against the
        // static activity, not context) or when starting the call throws.
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!checkPermissions(new String[] {Manifest.permission.CALL_PHONE})){
                    return false;
                }
            }
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            context.startActivity(intent);
            return true;
        }catch (Exception e){return false;}
    }



    /**
     * 弹出消息选择框界面
     * fText,显示标题 fMessage,显示消息 fOKMessage,ok按钮文本 fCancleMessage,取消按钮的
     * 文本,如果设置了此参数,则将显示cancel按钮,否则只显示ok按钮 iconIndex,图标索引
     * values,设置界面初始化的后独特的标识参数,以便于设置返回值回来 requestCode,请求码
     */
    public static void showMessageBox(Activity context, String fText,
                                      String fMessage, String fOKMessage, String fCancleMessage,
                                      int iconIndex, String values, int requestCode) {
        // A null caller falls back to the static activity, which then receives the result.
        if (context == null) {
            context = activity;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(context, Messagebox.class);
        // Concatenating "" turns a null argument into the text "null" rather than leaving the
        // extra absent.
        intent.putExtra("title", fText + "");
        intent.putExtra("messagetxt", fMessage + "");
        intent.putExtra("okbtntxt", fOKMessage + "");
        intent.putExtra("cancelbtntxt", fCancleMessage + "");
        intent.putExtra("icontype", iconIndex);
        intent.putExtra("resultvalue", values);
        intent.putExtra("resultCode", requestCode);
        // The resultCode extra was written before this remap, so for request 0 the activity starts
        // with request code 20000 while the extra still reads 0.
        if (requestCode == 0)
            requestCode = 20000; // 对于0需要重新定义一个固定请求码
            context.startActivityForResult(intent, requestCode);
    }

    //短振动
    public static void vibrateShort(Activity activity) {
        // The pattern {10, 100} waits 10 ms and then vibrates for 100 ms; -1 means it does not
        // repeat.
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(new long[]{10,100}, -1);
    }
    /**
     * Receives status updates; saveMessage calls showStatus(1, "") after storing a message.
     */
    public interface StateListener { void showStatus(int what, String text); }
    /**
     * 检查权限
     */
    public static boolean checkPermissions(String[] permissions) {
        // Android 6.0 之前(23)无需动态申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns false at the first permission not granted, and an empty array yields true.
            // The checks run against the static activity.
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    // 返回值不为PERMISSION_GRANTED时, 返回false
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 去掉号码中的-和空格以及开头的+86
     */
    public static String stripCountryCode(String ph) {
        // Example: "+86 123-4567" loses its dashes and spaces to become "+861234567", then loses
        // the prefix to become "1234567". "+86" alone (length 3) is returned unchanged.
        ph = ph.replace("-", "");
        ph = ph.replace(" ", "");
        // 去除开头的+86
        if (ph.length() > 3) {
            String newPh = ph.substring(0, 3);
            if (newPh.equals("+86")) {
                ph = ph.substring(3);
            }
        }
        return ph;
    }

    /**
     * 格式化时间戳，转为今天昨天等
     * formatTime
     */
    public static String formatTime(String time) {
        // The input is returned as is when it cannot be parsed with yyyy-MM-dd HH:mm.
        String result = time;
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date date = dateFormat.parse(time);
            String thetimestring = " ";
            Calendar thecalendar = Calendar.getInstance();
            Calendar yesterdayCalendar = Calendar.getInstance();
            Calendar beforeCalendar = Calendar.getInstance();
            thecalendar.setTime(date);
            yesterdayCalendar.setTime(date);
            // Moving the parsed date forward one and two days lets a plain field comparison with
            // today detect yesterday and the day before, even across month and year ends.
            yesterdayCalendar.add(Calendar.DATE, 1);
            beforeCalendar.setTime(date);
            beforeCalendar.add(Calendar.DATE, 2);

            int theyear = thecalendar.get(Calendar.YEAR);
            int themonth = thecalendar.get(Calendar.MONTH) + 1;
            int theday = thecalendar.get(Calendar.DAY_OF_MONTH);
            int theweek = thecalendar.get(Calendar.DAY_OF_WEEK) - 1; // 星期天是0星期一是1

            String thehour = String.valueOf(thecalendar.get(Calendar.HOUR_OF_DAY));
            if (thehour.length() == 1)
                thehour = "0" + thehour;
            String theminute = String.valueOf(thecalendar.get(Calendar.MINUTE));
            if (theminute.length() == 1)
                theminute = "0" + theminute;

            Calendar nowCalendar = Calendar.getInstance();
            // 用来输出当前时间
            nowCalendar.setTime(new Date());
            String nowtimestring = " ";

            int curryear = nowCalendar.get(Calendar.YEAR);
            int currmonth = nowCalendar.get(Calendar.MONTH) + 1;
            int currday = nowCalendar.get(Calendar.DAY_OF_MONTH);

            // 星期名称目前不在结果中显示
            switch (theweek) {
                case 0:
                    thetimestring = activity.getString(R.string.week7);
                    break;
                case 1:
                    thetimestring = activity.getString(R.string.week1);
                    break;
                case 2:
                    thetimestring = activity.getString(R.string.week2);
                    break;
                case 3:
                    thetimestring = activity.getString(R.string.week3);
                    break;
                case 4:
                    thetimestring = activity.getString(R.string.week4);
                    break;
                case 5:
                    thetimestring = activity.getString(R.string.week5);
                    break;
                case 6:
                    thetimestring = activity.getString(R.string.week6);
                    break;
            }

            // Results: today gives " HH:mm" with a leading space; yesterday and the day before
            // give their label plus " HH:mm"; other dates this year give "MM/dd HH:mm"; other
            // years give "yyyy/MM/dd HH:mm". Future dates also take one of the last two forms.
            if (theyear == curryear && themonth == currmonth && theday == currday) {
                thetimestring = " ";
                nowtimestring = thehour + ":" + theminute;
            } else if (yesterdayCalendar.get(Calendar.YEAR) == curryear && yesterdayCalendar.get(Calendar.MONTH) + 1 == currmonth &&
                    yesterdayCalendar.get(Calendar.DAY_OF_MONTH) == currday) {
                thetimestring = activity.getString(R.string.yesterday);
                nowtimestring = " " + thehour + ":" + theminute;
            } else if (beforeCalendar.get(Calendar.YEAR) == curryear && beforeCalendar.get(Calendar.MONTH) + 1 == currmonth && beforeCalendar.get(Calendar.DAY_OF_MONTH) == currday) {
                thetimestring = activity.getString(R.string.daybefore);
                nowtimestring = " " + thehour + ":" + theminute;
            } else {
                String themonthString = String.valueOf(themonth);
                if (themonthString.length() == 1) {
                    themonthString = "0" + themonthString;
                }
                String therealday = String.valueOf(theday);
                if (therealday.length() == 1) {
                    therealday = "0" + therealday;
                }
                if (theyear == curryear) {
                    nowtimestring = "" + themonthString + "/" + therealday + "" + " " + thehour + ":" + theminute;
                } else {
                    nowtimestring = "" + theyear + "/" + themonthString + "/" + therealday + "" + " " + thehour + ":" + theminute;
                }
                thetimestring = "";
            }
            result = thetimestring  + nowtimestring;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取返回接下来整点的时间
     * nextHourMillis
     */
    public static long nextHourMillis() {
        // 从当前分钟和秒计算到下一个整点小时的时间
        int nextTimes = 60 * 60 - Calendar.getInstance().get(Calendar.MINUTE) * 60 - Calendar.getInstance().get(Calendar.SECOND);
        // 不足10分钟则顺延一个小时
        if(nextTimes < 600) {
            // 顺延一小时
            nextTimes += 60 * 60;
        }
        // 获取从 1970 年 1 月 1 日至今的毫秒数，并加上下一个整点小时的时间
        long nextHourMillis = System.currentTimeMillis() + (nextTimes * 1000);
        // Seconds to the next hour come from the current minute and second, and under 600 seconds
        // another hour is added. At 10:55:00 that is 3600 − 3300 = 300 < 600, so 3900 s, landing
        // at 12:00. At 10:40:00 it is 1200 s, landing at 11:00.
        return nextHourMillis;
    }

    // 将数字拆分为逐字播报的数字序列,10表示"十"
    public static int[] toSpeechIds(String rawResource) {
        int[] resultIds;
        // Non-digit input throws NumberFormatException; announceTime passes an hour or a two-digit
        // minute.
        int number = Integer.parseInt(rawResource);
        if(number< 10) {
            // 小于10单独处理
            resultIds = new int[rawResource.length() == 1 ? 1 : 2];
            int chartPosition = rawResource.length() == 1 ? 0 : 1 ;
            resultIds[chartPosition] = number;
            if (chartPosition == 1) {
                resultIds[0] = 0;
            }
        } else if (number == 10 ) {
            // 10单独处理 直接为10
            resultIds = new int[1];
            // 10 is returned as the single value 10, which stands for the word for ten.
            resultIds[0] = number;
        } else {
            // 获取十位
            int tenBit = number / 10;
            // 11–19 start with 10 and add the units digit when it is non-zero, so 15 gives [10, 5]
            // and 10 never reaches here.
            if (tenBit < 2) { // 二十以下
                int l = number % 10 == 0 ? 1 : 2;
                resultIds = new int[l];
                // 十
                resultIds[0] = 10;
                // 个位
                int r = number % 10;
                if (r>0) {
                    resultIds[1] = r;
                }
            } else {
                // For 20 and above the result is the tens digit, then 10, then a non-zero units
                // digit, so 20 gives [2, 10] and 23 gives [2, 10, 3].
                int l = number % 10 == 0 ? 2 : 3;
                resultIds = new int[l];
                // 十位
                resultIds[0] = tenBit;
                // 十
                resultIds[1] = 10;
                // 个位
                int r = number % 10;
                if (r > 0) {
                    resultIds[2] = r;
                }
            }
        }
        return resultIds;
    }

    public static boolean isBlacklisted(String fTel) {
        boolean isBlack = false;
        DbHelper dbHelper = new DbHelper();
        String sqlWhere = ""; //条件
        // normalizeNumbers always returns five variants, so the clause becomes five " tel=? "
        // terms joined by or, each bound to one variant.
        String[] originnums = ContactHelper.normalizeNumbers(fTel);
        String[] queryargs = new String[originnums.length];
        for (int i = 0; i < originnums.length; i++) {
            if (!sqlWhere.isEmpty()) {
                sqlWhere = sqlWhere + " or ";
            }
            sqlWhere = sqlWhere + " tel=? ";
            queryargs[i] = originnums[i];
        }
        // queryWithArgs receives the create-if-not-exists statement together with the select.
        Cursor blcusor = dbHelper.queryWithArgs("create table if not exists phoneblacklist(ID integer primary key,tel text)", "select tel from phoneblacklist where "+sqlWhere, queryargs);
        if (blcusor.getCount() > 0) {
            isBlack = true;
        }
        blcusor.close();
        if (!isBlack) {
            dbHelper.checkOpen();
        }
        return isBlack;
    }

    /**
     * Reports whether programlist has a row whose packageName is the literal "istelnumber" and
     * whose versionCode equals contactRowId.
     */
    public static boolean isProgramListed(String contactRowId) {
        boolean isListed = false;
        DbHelper dbHelper = new DbHelper();
        Cursor cursor = dbHelper.queryWithArgs("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)",
                "select versionCode from programlist where packageName=? and versionCode=?",
                new String[]{"istelnumber", contactRowId});
        if (cursor.getCount() > 0) {
            isListed = true;
        }
        cursor.close();
        if (!isListed) {
            dbHelper.checkOpen();
        }
        return isListed;
    }

    /**
     * Brings the Safety screen forward; FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing instance
     * in the task instead of stacking a new one.
     */
    public static void openSafety() {
        Intent intent = new Intent(activity, Safety.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * 生成正规化的号码列表（抽取号码拆分逻辑）
     */
    public static String[] normalizeNumbers(String rawNum) {
        // 截取+86打头的号码
        String tel = rawNum.replace("-", "").replace(" ", "");
        // Strips the same way as stripCountryCode: dashes and spaces are removed, then a leading
        // "+86" when the number is longer than three characters.
        if(tel.length()>3&&tel.substring(0, 3).equals("+86")){
            tel = tel.substring(3);
        }
        // 整理成多种格式的号码列表
        String formattedTel = tel;
        String also86Tel = formattedTel;
        String also86FormattedTel = formattedTel;
        // Only 11-digit numbers get the extra forms, so "12345678901" yields 12345678901,
        // 123-4567-8901, +8612345678901 and +86123-4567-8901. Other lengths repeat the stripped
        // number three times, which can leave duplicates.
        if(tel.length()==11){
            //格式化后的电话号码
            formattedTel =tel.substring(0,3)+"-"+tel.substring(3,7)+"-"+tel.substring(7);
            //原生经过86处理的号码
            also86Tel =  "+86" + tel;
            //将格式化后的号码加上+86
            also86FormattedTel = "+86" + formattedTel;
        }
        // The raw input is kept as the fifth entry so numbers stored with their original spacing
        // or prefix still match.
        String[] originnums = new String[]{ tel,formattedTel,also86Tel,also86FormattedTel,rawNum};
        return originnums;
    }

    /**
     * 保存bitmap图片到指定文件夹
     */
    public static String saveBitmap(Bitmap bmp, String filePath, String fileName) {
        // mkdir creates only the last directory level. If the parent is missing, creating the file
        // throws and the method returns null.
        File f = new File(filePath);
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            f = new File(filePath, fileName);
            f.createNewFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            //文件保存格式
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
            // Returns the joined path on success and null after an IOException.
            return filePath+"/"+fileName;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * checkContactStatus
     * @param phonenum ,电话号码
     * @param istoMainData ,为true且未开启仅限通讯录时直接返回1
     * @return
     * 结果定义,-1为读取通讯录出现了异常,0为不存在,1为存在
     */
    public static int checkContactStatus(String phonenum,boolean istoMainData) {
        int checkRnResult = -1;
        try {
            // When setting 1 is not "1" and istoMainData is true, every number counts as a contact
            // without any lookup.
            String auisOnlyContact = SettingsStore.getSetting(1);
            if (!auisOnlyContact.equals("1") && istoMainData) { // 未设置保护,直接返回存在
                return 1;
            }
            //检查权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(!checkPermissions(new String[] {Manifest.permission.READ_CONTACTS})){
                    return checkRnResult;
                }
            }
            final String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
            };
            String sqlWhere = "";
            String[] originnums = normalizeNumbers(phonenum);
            for (int i = 0; i < originnums.length; i++) {
                // One placeholder is added per normalizeNumbers variant, five in all. REPLACE
                // removes spaces from the stored number in data1 before comparing.
                sqlWhere += sqlWhere.isEmpty() ? " REPLACE(data1,' ','') =?" :
                        " or  REPLACE(data1,' ','') =?";
            }
            Cursor localCursor = ContactHelper.activity.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            projection, sqlWhere, originnums, null);
            if (localCursor != null) {
                // 特殊返回的处理
                if (1 != localCursor.getColumnCount()) {
                    localCursor.close();
                    saveMessage("3", "", phonenum);
                    return checkRnResult;
                }
                if (localCursor.getCount() > 0) {
                    checkRnResult = 1;
                    localCursor.close();
                } else {
                    checkRnResult = 0;
                    localCursor.close();
                }

            } else {
                // A null cursor counts as not found.
                checkRnResult = 0;
            }
        } catch (Exception ex) {
            return checkRnResult;
        }
        return checkRnResult;
    }

    /**
     * 计算md5
     * MD5Key
     */
    public static String md5(String originStr) {
        // Stays empty when MD5 or UTF-8 is unavailable.
        String resultString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(originStr.getBytes("UTF-8"));
            byte[] md5  = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                //补码补全到2位
                if(Integer.toHexString(0xFF & md5[i]).length()==1){
                    sb.append("0").append(Integer.toHexString(0xFF & md5[i]));
                }else{
                    sb.append(Integer.toHexString(0xFF & md5[i]));
                }
            }
            resultString = sb.toString();
        } catch (NoSuchAlgorithmException |UnsupportedEncodingException e) {
        }
        return resultString;
    }

    /**
     * Maps a 24-hour value: 0–5 凌晨, 6 早上, 7–11 上午, 12 中午, 13–17 下午, 18 傍晚, 19 and above 晚上.
     * Negative values also fall through to 凌晨.
     */
    public static String getPeriodOfDay(int hour) {
        if (hour > 18) {
            return "晚上";
        } else if (hour == 18) {
            return "傍晚";
        } else if (hour > 12) {
            return "下午";
        } else if (hour == 12) {
            return "中午";
        } else if (hour > 6) {
            return "上午";
        } else if (hour == 6) {
            return "早上";
        } else {
            return "凌晨";
        }
    }
}
