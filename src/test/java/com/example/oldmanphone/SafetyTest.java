/*
 * Robolectric tests for the app's background and safety features, driven the way the system drives
 * them: broadcasts, telephony call states, alarm operations, SMS PDUs, simulated location fixes
 * and activity results. Each test reaches the overlays, SOS, check-in, location and SMS screens
 * through the same entry points the platform uses. setUp resets the static state of MyReceiver,
 * AppSettings, SmsReceiver and LocationHelper before every test, because that state outlives a
 * single test. It also puts in-memory SQLite tables behind the contacts, call log and SMS
 * authorities. Delayed work only runs when a test advances the main looper's clock with idle or
 * wait.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.LocationHelper;
import app.io.SettingsStore;

import com.amap.api.maps.AMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** Safety and the background: service, receiver, SOS, check-in, location, SMS. */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    /**
     * Phone number used as the known contact, blacklisted caller, SOS target and location member
     * across the tests.
     */
    private static final String NUM = "13800138000";
    private Application app;
    private Activity host;

    /** The system's address book, call log and SMS store, as SQLite tables behind their authorities. */
    public static class TableProvider extends ContentProvider {
        static SQLiteDatabase db;

        /**
         * Picks the table from the authority alone: "sms" gives sms, "call_log" gives calls, and
         * any other authority, here com.android.contacts, gives phones, so paths and projections
         * of the real providers all reach these three tables.
         */
        static String table(Uri uri) {
            return uri.getAuthority().equals("sms") ? "sms" : uri.getAuthority().equals("call_log") ? "calls" : "phones";
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Passes selection, arguments and order straight to SQLite, so the app's own sort order
         * (newest SMS first) is applied by the table itself.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            return db.query(table(uri), p, s, a, null, null, order);
        }
        /**
         * update reaches the table, so a test can read back what the code marks, such as a call
         * row's new column becoming "is_read".
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return db.update(table(uri), v, s, a); }
        @Override public String getType(Uri uri) { return null; }
        /**
         * insert returns null and delete reports zero rows, so only query and update ever touch
         * the tables.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static DbHelper state is reset along with the receiver and settings statics so one
        // test's data and views do not carry into the next.
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        MyReceiver.windowManager = null;
        MyReceiver.lockView = MyReceiver.adView = MyReceiver.answerView = MyReceiver.callInfoView = MyReceiver.topNullView = null;
        MyReceiver.lockLayoutParams = MyReceiver.adLayoutParams = MyReceiver.answerLayoutParams = MyReceiver.callInfoLayoutParams = MyReceiver.topNullLayoutParams = null;
        MyReceiver.inCall = MyReceiver.pendingReturn = MyReceiver.adDismissed = MyReceiver.screenOff = false;
        MyReceiver.callState = 0;
        AppSettings.missedCalls = 0;
        AppSettings.unreadSms = 0;
        SmsReceiver.listener = null;
        SmsReceiver.callback = null;
        LocationHelper.stop();
        // Overlay permission is granted so the receiver can add its lock, button and call windows;
        // every overlay assertion below depends on it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A real started activity serves as the context for ContactHelper.init and as the shadow
        // whose started activities some tests inspect.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ContactHelper.init(host);
        // SQLiteDatabase.create(null) gives an in-memory database, so the fake system tables start
        // empty for every test.
        TableProvider.db = SQLiteDatabase.create(null);
        TableProvider.db.execSQL("create table phones(data1 text, display_name text, contact_id integer, photo_id text)");
        TableProvider.db.execSQL("create table calls(number text, type integer, new text, date integer, name text)");
        TableProvider.db.execSQL("create table sms(address text, body text, date integer)");
        // One TableProvider instance is registered per authority; they all share the static db,
        // and table() routes each query by authority.
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(TableProvider.class).create(info);
        }
    }

    /**
     * Runs only the main-looper tasks that are already due; posted delays are not reached.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the paused main looper's clock by ms, running every delayed task that falls due
     * within it, for example the 2 s floating button delay or the 5 s SOS countdown.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * ensureOpen comes first because DbHelper.db was cleared in setUp.
     */
    private static void sql(String sql, Object... args) {
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL(sql, args);
    }

    /**
     * Counts the rows the query returns, e.g. 3 for "select * from sos" once three SOS numbers are
     * stored.
     */
    private static int count(String sql) {
        new DbHelper().ensureOpen();
        Cursor c = DbHelper.db.rawQuery(sql, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void contact(String number, String name, int id) {
        TableProvider.db.execSQL("insert into phones values(?,?,?,null)", new Object[]{number, name, id});
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only create() is called, which is enough for the tests to get the receivers and listeners
     * the service sets up; serviceRegistersReceiversAndArmsAlarm also runs startCommand.
     */
    private phoneService service() {
        return Robolectric.buildService(phoneService.class).create().get();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Delivers the sent result of the last SMS as the system does: the sent intent, with a result code. */
    private void sentResult(int code) {
        // The sent PendingIntent handed to sendTextMessage is unwrapped to its saved intent and
        // sent as an ordered broadcast whose initial result code is code, so the app's receiver
        // reads it through getResultCode as it would from the radio.
        Intent sent = shadowOf(sms().getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, code, null, null);
        idle();
    }

    /**
     * Pops the oldest recorded started activity, so each call returns the next one and null once
     * none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are 0; only the action and coordinates matter for
        // the drag and swipe handlers.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A GSM SMS-DELIVER PDU (UCS-2 text) as the modem hands it over. */
    private static Intent smsReceived(String from, String body) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0);
        o.write(4);
        // The address length field counts digits, not bytes, so it is taken before any F padding.
        o.write(from.length());
        o.write(0x81);
        // The sender's digits are packed as swapped semi-octets, two digits per byte with an F
        // filler when the count is odd. "13800138000" has 11 digits, becomes "13800138000F", and
        // its first pair "13" is written as 0x31.
        String d = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < d.length(); i += 2)
            o.write(((d.charAt(i + 1) == 'F' ? 0xF : d.charAt(i + 1) - '0') << 4) | (d.charAt(i) - '0'));
        o.write(0);
        o.write(8);
        o.write(new byte[]{0x52, 0x10, 0x51, 0x21, 0x43, 0, 0}, 0, 7);
        // Body is UCS-2, i.e. UTF-16BE, so the user data length is two bytes per character: "位置"
        // gives 4.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The PDU goes in the "pdus" extra with format "3gpp", which is what
        // SmsMessage.createFromPdu expects when the receiver parses it.
        i.putExtra("pdus", new Object[]{o.toByteArray()});
        i.putExtra("format", "3gpp");
        return i;
    }

    private void receiveSms(String from, String body) {
        // Sent with the RECEIVE_SMS permission so that only receivers allowed to get SMS see it,
        // as with a real delivery.
        app.sendBroadcast(smsReceived(from, body), Manifest.permission.RECEIVE_SMS);
        idle();
    }

    /**
     * Turns on location as a whole and both GPS and network providers, so a locate request has a
     * working provider before any fix is simulated.
     */
    private LocationManager locationOn() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    private static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // Stamped with the current time so the fix is as fresh as a live reading.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    // Job 1: the service registers the receivers and the call listener, runs in the foreground and arms the hourly alarm.
    @Test
    public void serviceRegistersReceiversAndArmsAlarm() {
        // startCommand(0, 1) runs the start path with no flags and start id 1, which is where the
        // foreground notification with id 2 is posted.
        ServiceController<phoneService> c = Robolectric.buildService(phoneService.class).create().startCommand(0, 1);
        assertEquals(2, shadowOf(c.get()).getLastForegroundNotificationId());
        boolean sent = false, screen = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            sent |= w.broadcastReceiver instanceof SmsReceiver && w.intentFilter.hasAction("SENT_SMS_ACTION");
            screen |= w.broadcastReceiver instanceof MyReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(sent && screen);
        assertNotNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
        // The hourly alarm must fire TIMER_ACTION_AlarmClock on the hour and at least 600000 ms,
        // ten minutes, ahead of now.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals("TIMER_ACTION_AlarmClock", shadowOf(alarm.operation).getSavedIntent().getAction());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() >= 600000);
        // networkType is set to 99, so a change after every registered callback reports the
        // network lost and 5 s of looper time shows that the type was recomputed.
        AppSettings.networkType = 99;
        for (ConnectivityManager.NetworkCallback n : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks())
            n.onLost(null);
        wait(5000);
        assertTrue(AppSettings.networkType != 99);
        // Destroying the service is expected to kill the app's own process.
        c.destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // Job 2: screen off shows the lock screen with battery and network text; a swipe takes it away.
    @Test
    public void screenOffShowsLockScreen() {
        // With setting 9 at "1", screen off adds the lock overlay.
        SettingsStore.setSetting("1", 9);
        service();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        View lock = MyReceiver.lockView;
        assertNotNull(lock.getParent());
        assertEquals(app.getString(R.string.unlockscreentxt), text(lock, R.id.textView1));
        // Status charging with level 45 of scale 100 is expected to read as 45 percent with the
        // charging text; networkType -1 with the connection-state broadcast gives the disconnected
        // text.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra("level", 45).putExtra("scale", 100));
        AppSettings.networkType = -1;
        app.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_connectionstate"));
        idle();
        assertEquals("正在充电  45%", text(lock, R.id.batterytext));
        assertEquals("网络断开", text(lock, R.id.connectionStatetext));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen on refreshes the clock, which reads as HH:mm.
        assertTrue(text(lock, R.id.digitalClock1).matches("\\d\\d:\\d\\d"));
        // A press at y 100 released at y 500 is a 400 px downward swipe, which removes the lock
        // view from its window.
        MyReceiver.lockLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        MyReceiver.lockLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 500));
        assertNull(lock.getParent());
    }

    // Job 2: a check-in that fell due while the screen was off opens Safety at screen on.
    @Test
    public void screenOnOpensPendingCheckIn() {
        // Setting 52 at "1" is a pending check-in. Screen on consumes it: Safety is started once
        // and the flag goes back to "0".
        SettingsStore.setSetting("1", 52);
        service();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(Safety.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", SettingsStore.getSetting(52));
    }

    // Job 2: the hourly alarm, fired as the system fires it, brings the due check-in and arms the next hour.
    @Test
    public void hourlyAlarmRemindsCheckIn() throws Exception {
        // Check-in is switched on (48 "1") with interval "0" (49) at the current hour (50), and
        // the last check-in day (51) is three days back, so the current hour is due when the alarm
        // fires.
        Calendar now = Calendar.getInstance();
        SettingsStore.setSetting("1", 48);
        SettingsStore.setSetting("0", 49);
        SettingsStore.setSetting(now.get(Calendar.HOUR_OF_DAY) + ":00", 50);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SettingsStore.setSetting(day.format(now.getTimeInMillis() - 3 * 86400000L), 51);
        service();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent is sent directly, as the AlarmManager would on
        // trigger, rather than waiting for its time.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        idle();
        // Firing stores today as the last check-in day; the second firing below finds that date
        // and starts nothing.
        assertEquals(day.format(now.getTime()), SettingsStore.getSetting(51));
        assertEquals(Safety.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals("TIMER_ACTION_AlarmClock", shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // not due again today
        shadowOf(am).getNextScheduledAlarm().operation.send();
        idle();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // Job 2: with setting 17 "2" the home key brings the app back and shows the 5 s countdown lock.
    @Test
    public void homeKeyReturnsToApp() {
        // Setting 17 at "2" enables the return on the home key; the broadcast's "reason" extra
        // "homekey" is what separates a home press from other dialog closes.
        SettingsStore.setSetting("2", 17);
        service();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        Intent back = nextStarted();
        assertEquals(TopnullActivity.class.getName(), back.getComponent().getClassName());
        // NEW_TASK is required because the start comes from a receiver context, not an activity.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(String.format(app.getString(R.string.unlockscreentxt1), 5), text(MyReceiver.lockView, R.id.textView1));
        // 5100 ms covers the 5 s countdown with 100 ms to spare, after which the lock view is
        // detached.
        wait(5100);
        assertNull(MyReceiver.lockView.getParent());
    }

    // Job 2: the floating back button shows 2 s after ACTION_ADCLICK, a drag saves its place, a tap returns to the app.
    @Test
    public void floatingButtonDragsAndReturns() {
        service();
        app.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
        // The button is shown only after 2000 ms of looper time have passed since ACTION_ADCLICK.
        wait(2000);
        assertNotNull(MyReceiver.adView.getParent());
        View button = MyReceiver.adView.findViewById(R.id.imageButton);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 400));
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160, 400));
        // The drag moves 60 px right (100 to 160) and 300 px down (100 to 400). The stored place
        // is the start, half the screen width and 0, plus those deltas, so 54 holds screenWidth/2
        // + 60 and 55 holds "300.0".
        assertEquals(String.valueOf(ContactHelper.screenWidth / 2 + 60f), SettingsStore.getSetting(54));
        assertEquals("300.0", SettingsStore.getSetting(55));
        // A drag that ends in ACTION_UP must not count as a tap, so nothing is started yet.
        assertNull(nextStarted());
        button.performClick();
        assertNull(MyReceiver.adView.getParent());
        assertEquals(TopnullActivity.class.getName(), nextStarted().getComponent().getClassName());
        app.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADCLICK"));
        // ACTION_ADoff right after ACTION_ADCLICK cancels the pending show, so even past the 2 s
        // delay the button stays detached.
        app.sendBroadcast(new Intent("com.example.oldmanphone.ACTION_ADoff"));
        wait(2500);
        assertNull(MyReceiver.adView.getParent());
    }

    // Job 2: a blacklisted caller gets the red warning panel; the next, ordinary caller the plain one.
    @Test
    public void incomingBlacklistedCallWarns() {
        // The table is created if missing so the row can be inserted before the app has opened it.
        sql("create table if not exists phoneblacklist(ID integer primary key,tel text)");
        sql("insert into phoneblacklist(tel) values(?)", NUM);
        service();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, NUM);
        // 2600 ms passes the delay before the answer panel is shown while ringing.
        wait(2600);
        assertNotNull(MyReceiver.answerView.getParent());
        assertEquals("黑名单", text(MyReceiver.answerView, R.id.textView1));
        assertEquals(NUM, text(MyReceiver.answerView, R.id.phone));
        // Going idle between the two calls ends the first ring, so the second RINGING is a new
        // call with a fresh panel lookup.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
        wait(2600);
        assertEquals("13912345678", text(MyReceiver.answerView, R.id.phone));
        // An ordinary caller hides the blacklist label instead of showing it with other text.
        assertEquals(View.GONE, MyReceiver.answerView.findViewById(R.id.textView1).getVisibility());
    }

    // Job 2: a ring that ends before the panel's delay brings no panel afterwards.
    @Test
    public void shortRingShowsNoPanel() {
        service();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, NUM);
        // The ring ends after 1000 ms, before the panel delay; 2000 more ms pass the point where
        // it would have shown, and answerView, cleared in setUp, is still null.
        wait(1000);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        wait(2000);
        assertNull(MyReceiver.answerView);
    }

    // Job 2: a ring that ends unanswered shows the missed-call note; its tap opens the call log.
    @Test
    public void missedCallNoteOpensCallLog() {
        // A call row of type 3 with new "1", named 李四, is the missed call the note reads from the
        // call log.
        TableProvider.db.execSQL("insert into calls values('13912345678',3,'1',1,'李四')");
        service();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "13912345678");
        // RINGING followed directly by IDLE with no OFFHOOK is an unanswered call, which brings
        // the note.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        idle();
        assertTrue(MyReceiver.callInfoMessageText.getText().toString().startsWith(app.getString(R.string.weijie) + " 李四"));
        Cursor c = TableProvider.db.rawQuery("select new from calls", null);
        c.moveToFirst();
        // The note marks the call row read through the provider's update, which the fake table
        // records as "is_read".
        assertEquals("is_read", c.getString(0));
        c.close();
        MyReceiver.callInfoMessageText.performClick();
        Intent open = nextStarted();
        assertEquals(Mainphone.class.getName(), open.getComponent().getClassName());
        // The tap opens Mainphone with extra "notification" "1", clears the missed-call count and
        // removes the note.
        assertEquals("1", open.getStringExtra("notification"));
        assertEquals(0, AppSettings.missedCalls);
        assertNull(MyReceiver.callInfoView.getParent());
    }

    // Job 3: after the countdown the SOS text goes to each SOS contact; the sent result shows per row.
    @Test
    public void sosSendsToContactsAndShowsResult() {
        sql("create table if not exists sos(ID integer primary key,phoneNumber text)");
        sql("insert into sos(phoneNumber) values(?)", NUM);
        // This number has no contact row, so it is left out of the list and gets no SMS.
        sql("insert into sos(phoneNumber) values(?)", "13700000000");   // not a contact: left out
        // The stored contact number has spaces, yet it matches NUM, so matching ignores spaces.
        contact("138 0013 8000", "张三", 1);
        service();
        Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
        // 5000 ms of looper time runs the whole countdown before sending.
        wait(5000);
        assertEquals(NUM, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.sostext), sms().getLastSentTextMessageParams().getText());
        assertEquals(1, sos.contacts.size());
        assertEquals(View.VISIBLE, sos.listView.getVisibility());
        // RESULT_OK on the sent intent sets the row's sendStatus to 1.
        sentResult(Activity.RESULT_OK);
        assertEquals(1, sos.contacts.get(0).sendStatus);
    }

    // Job 3: stopping during the countdown sends nothing.
    @Test
    public void sosStoppedDuringCountdownSendsNothing() {
        sql("create table if not exists sos(ID integer primary key,phoneNumber text)");
        sql("insert into sos(phoneNumber) values(?)", NUM);
        contact(NUM, "张三", 1);
        // The last sent message is captured before the screen opens, so the check below shows that
        // nothing new was sent.
        Object lastSent = sms().getLastSentTextMessageParams();
        Sos sos = Robolectric.buildActivity(Sos.class).setup().get();
        sos.mainButton.performClick();
        wait(6000);
        assertEquals(lastSent, sms().getLastSentTextMessageParams());
        // After the stop the timer stays at "4" and the status shows the stop text, even after
        // 6000 ms.
        assertEquals("4", sos.timerText.getText().toString());
        assertEquals(app.getString(R.string.stopsos), sos.statusText.getText().toString());
    }

    // Job 4: ticking contacts stores SOS numbers (three at most), the text goes to setting 8, clear empties the table.
    @Test
    public void sosSettingStoresContactsAndText() {
        for (int i = 0; i < 4; i++) contact("1380000000" + i, "联系人" + i, i + 1);
        Sossetting s = Robolectric.buildActivity(Sossetting.class).setup().get();
        ListView list = s.findViewById(R.id.listView1);
        // ListView creates its row views only on layout, so the list is measured and laid out tall
        // enough for every row before rows are clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // All four boxes are ticked, but only three numbers are stored and the fourth row stays
        // unselected.
        for (int i = 0; i < 4; i++) list.getChildAt(i).findViewById(R.id.CheckBox1).performClick();
        assertEquals(3, count("select * from sos"));
        assertFalse(s.contacts.get(3).selected);
        s.smsText.setText("救命");
        // The text reaches setting 8 as soon as it is typed, with no save step.
        assertEquals("救命", SettingsStore.getSetting(8));
        s.findViewById(R.id.clearbtn).performClick();
        Intent box = shadowOf(s).getNextStartedActivityForResult().intent;
        // The confirm box opened for result is answered with code 20000, which empties the sos
        // table.
        shadowOf(s).receiveResult(box, 20000, new Intent());
        assertEquals(0, count("select * from sos"));
    }

    // Job 5: check-in sends to the safety contacts; a failure re-enables the button, all sent closes the screen.
    @Test
    public void checkInSendsAndShowsResults() {
        sql("create table if not exists safety(ID integer primary key,phoneNumber text)");
        sql("insert into safety(phoneNumber) values(?)", NUM);
        contact(NUM, "张三", 1);
        service();
        Safety safety = Robolectric.buildActivity(Safety.class).setup().get();
        // The click disables the button while sending and sends to the safety contact.
        safety.safetyButton.performClick();
        assertFalse(safety.safetyButton.isEnabled());
        assertEquals(NUM, sms().getLastSentTextMessageParams().getDestinationAddress());
        // A generic failure sets the row's status to 0 and enables the button again for a retry.
        sentResult(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(0, safety.contacts.get(0).status);
        assertTrue(safety.safetyButton.isEnabled());
        safety.safetyButton.performClick();
        sentResult(Activity.RESULT_OK);
        // Once every message is reported sent the screen closes after a 2000 ms delay.
        wait(2000);
        assertTrue(safety.isFinishing());
    }

    // Job 5: without contacts access the check-in page asks for it and fills its list once granted.
    @Test
    public void checkInAsksForContacts() {
        sql("create table if not exists safety(ID integer primary key,phoneNumber text)");
        sql("insert into safety(phoneNumber) values(?)", NUM);
        contact(NUM, "张三", 1);
        // READ_CONTACTS is denied so the screen must request it and show no contacts until the
        // grant arrives.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<Safety> c = Robolectric.buildActivity(Safety.class).setup();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, c.get().contacts.size());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant is delivered by hand with request code 1 and result 0,
        // PackageManager.PERMISSION_GRANTED, after which the list is filled.
        c.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        idle();
        assertEquals(1, c.get().contacts.size());
    }

    // Jobs 6 and 7: the switch, interval and time through SelectRadio, contacts, test button.
    @Test
    public void checkInSetupAndSelectRadio() {
        contact(NUM, "张三", 1);
        Safetysetup s = Robolectric.buildActivity(Safetysetup.class).setup().get();
        // Opening the setup screen writes the defaults: interval "0" and time "10:00".
        assertEquals("0", SettingsStore.getSetting(49));
        assertEquals("10:00", SettingsStore.getSetting(50));
        s.onOff.performClick();
        assertEquals("1", SettingsStore.getSetting(48));
        assertEquals(View.VISIBLE, s.listlayout.getVisibility());
        s.datetxt.performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        // SelectRadio is built with the very intent the setup screen started, so it sees the same
        // extras and preselects row 0, matching interval "0".
        SelectRadio radio = Robolectric.buildActivity(SelectRadio.class, pick).setup().get();
        ListView rows = radio.findViewById(R.id.listView1);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        assertTrue(radio.listItems.get(0).checked);
        // Picking row 2 finishes with result code 40; passing that result back stores interval "2"
        // and shows its label.
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        assertEquals(40, shadowOf(radio).getResultCode());
        shadowOf(s).receiveResult(pick, 40, shadowOf(radio).getResultIntent());
        assertEquals("2", SettingsStore.getSetting(49));
        assertEquals("隔2天", s.datetxt.getText().toString());
        // With no safety contact the test button shows a Messagebox; after one contact is ticked
        // it opens Safety.
        s.findViewById(R.id.safetytestbtn).performClick();                  // nobody ticked yet
        assertEquals(Messagebox.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        ListView list = s.contactList;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(0).findViewById(R.id.CheckBox1).performClick();
        assertEquals(1, count("select * from safety"));
        s.findViewById(R.id.safetytestbtn).performClick();
        assertEquals(Safety.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 8: "locate" puts the fix of the platform's location service on the map and stores it.
    @Test
    public void myLocationShowsAndStoresFix() {
        LocationManager lm = locationOn();
        ActivityController<myLocation> screen = Robolectric.buildActivity(myLocation.class).setup();
        myLocation m = screen.get();
        // Opening the screen starts a locate: the progress layout is visible and
        // AppSettings.locating is true until a fix arrives.
        assertEquals(View.VISIBLE, m.progressLayout.getVisibility());
        assertTrue(AppSettings.locating);
        shadowOf(lm).simulateLocation(fix(31.2, 121.5, 25f));
        idle();
        assertFalse(AppSettings.locating);
        assertEquals(View.GONE, m.progressLayout.getVisibility());
        assertTrue(m.addresstext.getText().toString().contains("31.20000"));
        assertEquals(1, m.mAMap.markers.size());
        // The fix with accuracy 25 is expected to draw one marker and a circle of radius 50, and
        // its latitude is stored in the location table.
        assertEquals(50.0, m.mAMap.circles.get(0).options.radius, 0.01);
        new DbHelper().ensureOpen();
        Cursor c = DbHelper.db.rawQuery("select Latitude from location", null);
        c.moveToFirst();
        assertEquals(31.2, c.getDouble(0), 0.0001);
        c.close();
        m.mapTypebtn.performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, m.mAMap.getMapType());
        // Destroying the activity must also destroy the map view.
        screen.destroy();
        assertTrue(m.mMapView.destroyed);
    }

    // Job 8: with location services off the failure is shown; a locate that finds nothing ends at a later minute tick.
    @Test
    public void myLocationShowsFailures() {
        LocationManager lm = locationOn();
        // Location off as a whole makes the screen show locationfail2 at once, without a locate
        // running.
        shadowOf(lm).setLocationEnabled(false);
        myLocation m = Robolectric.buildActivity(myLocation.class).setup().get();
        assertEquals(app.getString(R.string.locationfail2), m.addresstext.getText().toString());
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        m.locationbtn.performClick();
        assertTrue(AppSettings.locating);
        service();
        // startTime is moved back by the full timeout, so the next minute tick, received through
        // the service started just before, finds the locate expired without waiting.
        LocationHelper.startTime -= LocationHelper.TIMEOUT_MILLIS;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertFalse(AppSettings.locating);
        // The timed-out locate clears the locating flag and shows location_fail joined with
        // locationfail1.
        assertEquals(app.getString(R.string.location_fail) + "," + app.getString(R.string.locationfail1), m.addresstext.getText().toString());
    }

    // Job 9: location sharing on, members stored; a member's "位置" SMS is answered with the position.
    @Test
    public void locationSharingAnswersMember() {
        LocationManager lm = locationOn();
        contact(NUM, "张三", 1);
        LocationSetup s = Robolectric.buildActivity(LocationSetup.class).setup().get();
        // Turning sharing on stores "1" in setting 2 and shows the member list, whose ticked rows
        // go to locationmenber.
        s.locationbtn.performClick();
        assertEquals("1", SettingsStore.getSetting(2));
        assertEquals(View.VISIBLE, s.listlayout.getVisibility());
        ListView list = s.findViewById(R.id.listView1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        list.getChildAt(0).findViewById(R.id.CheckBox1).performClick();
        assertEquals(1, count("select * from locationmenber"));
        // A request from a number that is not a member starts no locate.
        receiveSms("13912345678", "位置");                                   // not a member
        assertFalse(AppSettings.locating);
        receiveSms(NUM, "位置");
        assertTrue(AppSettings.locating);
        // The fix from the member's request is sent back by SMS to that member with the latitude,
        // and no row in locationlist is left with needlocation=1.
        shadowOf(lm).simulateLocation(fix(31.2, 121.5, 25f));
        idle();
        assertEquals(NUM, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(sms().getLastSentTextMessageParams().getText().contains("31.20000"));
        assertEquals(0, count("select * from locationlist where needlocation=1"));
        s.clearbtn.performClick();
        // The clear confirmation answered with code 20000 empties the member table.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, 20000, new Intent());
        assertEquals(0, count("select * from locationmenber"));
    }

    // Job 10: a received SMS raises the tile's count; the SMS screen lists the inbox newest first.
    @Test
    public void receivedSmsCountedAndListed() {
        // The broadcast alone raises the unread count; the inbox below comes only from the sms
        // table.
        receiveSms(NUM, "你好");
        assertEquals(1, AppSettings.unreadSms);
        TableProvider.db.execSQL("insert into sms values('10086','旧的',1000)");
        // Dates 1000 and 2000 fix the order: the newer message, from NUM, must be the first row.
        TableProvider.db.execSQL("insert into sms values(?,'新的',2000)", new Object[]{NUM});
        Sms s = Robolectric.buildActivity(Sms.class).setup().get();
        ListView list = s.findViewById(R.id.listView1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals(2, list.getCount());
        assertEquals("新的", text(list.getChildAt(0), R.id.body));
        assertEquals(NUM, text(list.getChildAt(0), R.id.phone));
    }
}
