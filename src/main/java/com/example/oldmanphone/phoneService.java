/*
 * Long-running background service. onCreate registers MyReceiver for screen, battery, time-tick,
 * system-dialog and app-defined broadcasts, and points the telephony manager at MyReceiver's
 * call-state listener. It also registers SmsReceiver for "SENT_SMS_ACTION", schedules an alarm
 * broadcast to MyReceiver, holds a partial wake lock below API 23, and watches cellular and Wi-Fi
 * networks on API 21+. onStartCommand makes it a foreground service with a persistent
 * notification. onDestroy undoes the registrations, releases the lock, cancels the alarm and kills
 * the process.
 */
package com.example.oldmanphone;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.calculator.ContactHelper;

public class phoneService extends Service {

    /**
     * Receives all the broadcasts registered in onCreate, and also owns the telephonyManager and
     * phoneStateListener used for call-state events.
     */
    public MyReceiver screenReceiver;//屏幕关闭
    public SmsReceiver smsReceiver;
    /**
     * onDestroy re-enables the keyguard only when this has been set.
     */
    public KeyguardManager.KeyguardLock keyguardLock = null;
    public PowerManager.WakeLock wakeLock;
    public AlarmManager alarmManager = null;
    public PendingIntent alarmIntent;

    @Override
    public void onCreate() {


        super.onCreate();
        // All setup shares one try block. An exception stops every later step without notice; for
        // example, a failed registration means no alarm is scheduled.
        try{
            //调用广播
            screenReceiver = new MyReceiver();
            // Must run before the telephony lookup below, which reads MyReceiver.appContext.
            screenReceiver.init(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);//电量变化
            // TIME_TICK and BATTERY_CHANGED are delivered only to receivers registered in code,
            // which is why they are added here and not in a manifest.
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction("com.example.oldmanphone.ACTION_ADCLICK");//点击广告
            filter.addAction("com.example.oldmanphone.ACTION_ADoff");//广告弹框关闭
            filter.addAction("com.example.oldmanphone.ACTION_connectionstate");//网络变化


            registerReceiver(screenReceiver, filter);
            //监听通话状态
            screenReceiver.telephonyManager = (TelephonyManager) MyReceiver.appContext.getSystemService(Context.TELEPHONY_SERVICE);
            screenReceiver.telephonyManager.listen(screenReceiver.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


            smsReceiver = new SmsReceiver();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("SENT_SMS_ACTION");
            registerReceiver(smsReceiver, filter1);

            scheduleAlarm();//定时程序


            // The wake lock is created once and acquired only if it isn't already held. A partial
            // lock keeps the CPU running with the screen off until onDestroy releases it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//不是Android23

                if (wakeLock==null) {
                    wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, phoneService.class.getName());
                }
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)//5.0以上
            {
                // The listener's Handler is created on the thread running onCreate, so its delayed
                // checks run on the main thread.
                NetworkListener listener = new NetworkListener();
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.registerNetworkCallback(listener.request, listener);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 绑定定时器启动定时处理
     */
    public final void scheduleAlarm() {
        // The pending alarm is cancelled before a new one is set, so calling this again replaces
        // the alarm rather than adding another.
        try {
            //启动定时器
            if (alarmManager == null) {
                alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            }

            if (alarmManager != null) {
                Intent i = new Intent(this, MyReceiver.class);
                i.setAction("TIMER_ACTION_AlarmClock");//设置广播ACTION值

                // The same component, action and request code 0 produce an equal PendingIntent
                // each time, which lets the cancel below match the earlier alarm.
                alarmIntent = PendingIntent.getBroadcast(this, 0, i, 0);
                alarmManager.cancel(alarmIntent);//先取消

                long time = ContactHelper.nextHourMillis();//定时生效时间
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)//5.0以上
                {
                    // API 21+ and API 19+ set a one-shot exact alarm at the time from
                    // ContactHelper.nextHourMillis(). Only the oldest branch repeats, every hour.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);//绑定广播
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)//4.4以上
                {
                    alarmManager.setExact(AlarmManager.RTC, time, alarmIntent);//绑定广播
                } else {
                    alarmManager.setRepeating(AlarmManager.RTC, time, AlarmManager.INTERVAL_HOUR, alarmIntent);//绑定广播
                }
            }
        } catch (Exception ex) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class NetworkListener extends ConnectivityManager.NetworkCallback{

        public Handler handler = new Handler();

        public Runnable networkCheckRunnable = new Runnable() {
            @Override
            public void run() {
                ContactHelper.getNetworkType(null);
                handler.removeCallbacks(networkCheckRunnable);//移除延时
            }
        };
        /**
         * With several transport types added, a network matches if it has any one of them, so both
         * cellular and Wi-Fi networks are reported.
         */
        public final NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        @Override
        public void onAvailable(Network network) {


            handler.removeCallbacks(networkCheckRunnable);//移除延时
            handler.postDelayed(networkCheckRunnable, 5000);

        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            handler.removeCallbacks(networkCheckRunnable);//移除延时
            handler.postDelayed(networkCheckRunnable, 5000);

        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            handler.removeCallbacks(networkCheckRunnable);//移除延时
            handler.postDelayed(networkCheckRunnable, 5000);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One exception skips the remaining steps, including killProcess. When the steps succeed,
        // the whole process ends, stopping every component in it.
        try{
            //取消程序锁
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
            }

            stopForeground(true); //关闭前台Service
            unregisterReceiver(screenReceiver);
            unregisterReceiver(smsReceiver);
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = null;
            }

            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());

        }catch(Exception ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command rebuilds the notification and calls startForeground with id 2, so
        // repeated starts update the same notification.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);//获得图片
        Intent noteIntent = new Intent(this, MainActivity.class);
        noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须设置，否则无法开启activity
        PendingIntent pendingIntent = PendingIntent.getActivity(this
                , 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this);
        } else {
            // On API 26+ a notification must name an existing channel. Creating a channel that
            // already has the id "channelid1" again leaves it in place.
            NotificationChannel mChannel = new NotificationChannel("channelid1", "oldmanphone",
                    NotificationManager.IMPORTANCE_MIN);

            //设置消息渠道
            builder = new NotificationCompat.Builder(this,
                    "channelid1");
            NotificationManager mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNManager.createNotificationChannel(mChannel);
        }
        builder.setSmallIcon(R.drawable.ic_launchersmall)//设置小图标
                .setLargeIcon(bitmap) //设置大图标
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.slogans))
                .setShowWhen(false)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);//不会自动删除

        Notification notification = builder.build();
        // Assigning flags replaces whatever build() set. These three stop the user from clearing
        // the notification.
        notification.flags = Notification.FLAG_NO_CLEAR //不让自动清除
                | Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(2, notification);//开启前台Service

        // The start mode returned comes from the base Service implementation, which is
        // START_STICKY for current target SDKs.
        return super.onStartCommand(noteIntent, flags, startId);
    }

}
