/*
 * Robolectric tests for the home desktop MainActivity and the screens it opens: agreement, almanac
 * and date picker, built-in and app tiles, phone and settings buttons, torch, Back handling,
 * badges and the ad splash. setUp clears the statics the app keeps between activities and drops
 * callbacks registered by an earlier desktop. desktop() builds a desktop past the agreement with
 * no daily check or ad due; the tests then find DesktopFragment pages by pageIndex, locate tiles
 * by packageName, click grid cells and build badge views from the adapter. Results from child
 * screens are played back with receiveResult, using the request and result codes the desktop
 * expects.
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
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.DesktopFragment;
import app.calculator.StatusCallback;
import app.calculator.UpdateChecker;
import app.io.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

/** The home area: start-up, agreement, desktop pages and tiles, main buttons, splash. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    /**
     * Kept by desktop() so the torch test can destroy that same activity.
     */
    private ActivityController<MainActivity> desktopController;
    /**
     * Day of month as text, e.g. "7" on the 7th; stored in setting 22 and expected back in setting
     * 38.
     */
    private final String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        // Every static the desktop reads is reset so a value left by another test cannot change an
        // outcome; SmsReceiver.callback and NotificationMonitor.listener would otherwise point at
        // an old desktop.
        DesktopFragment.lastMinute = -1;
        AppSettings.desktopChanged = false;
        AppSettings.backgroundChanged = 0;
        AppSettings.unreadSms = 0;
        AppSettings.adSdkReady = false;
        AppSettings.speechAvailable = false;
        SmsReceiver.callback = null;
        NotificationMonitor.listener = null;
    }

    /** A desktop past the agreement, with no daily update check due and no ad due. */
    private MainActivity desktop() {
        // "1" in setting 31 is the accepted agreement that firstStartAgreementAccepted writes.
        SettingsStore.setSetting("1", 31);
        // Today in setting 22 means no daily update check is due; the current time in setting 15
        // means no ad interval has passed, as adSplashFromDesktop shows by using three hours ago.
        SettingsStore.setSetting(today, 22);
        SettingsStore.setSetting(String.valueOf(System.currentTimeMillis()), 15);
        desktopController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return desktopController.get();
    }

    private static void idle() {
        // Runs all main-looper work already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches setting 6 and redraws the desktop as the settings screen's return does. */
    private static void style(MainActivity a, String value) {
        SettingsStore.setSetting(value, 6);
        // refreshBackground rereads setting 6 and rebuilds the pages; the idle lets the new
        // fragments attach before tests look for them.
        a.refreshBackground();
        idle();
    }

    private static DesktopFragment page(MainActivity a, int index) {
        // Only added fragments count, since the ViewPager can leave dropped pages behind; null
        // when the page is not currently held.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof DesktopFragment && f.isAdded() && ((DesktopFragment) f).pageIndex == index)
                return (DesktopFragment) f;
        return null;
    }

    private static int tile(DesktopFragment f, String pkg) {
        for (int i = 0; i < f.items.size(); i++)
            if (f.items.get(i) != null && pkg.equals(f.items.get(i).packageName)) return i;
        return -1;
    }

    private static void click(DesktopFragment f, String pkg) {
        int pos = tile(f, pkg);
        // Clicks the cell through the GridView listener with a null view and id equal to position;
        // a missing package gives position -1.
        f.gridView.performItemClick(null, pos, pos);
        idle();
    }

    private static View badge(DesktopFragment f, String pkg) {
        return badgeAt(f, tile(f, pkg));
    }

    private static View badgeAt(DesktopFragment f, int pos) {
        // Builds a fresh cell view for the position and returns its count text.
        return f.adapter.getView(pos, null, f.gridView).findViewById(R.id.counttext);
    }

    private static void assertNoBadgeOnEmptyCells(DesktopFragment f) {
        int empty = 0;
        // Every empty cell must hide the badge, and the page must have at least one empty cell so
        // the check cannot pass without testing anything.
        for (int i = 0; i < f.items.size(); i++)
            if (f.items.get(i) == null) {
                empty++;
                assertEquals(View.GONE, badgeAt(f, i).getVisibility());
            }
        assertTrue(empty > 0);
    }

    private static String one(String sql, String... args) {
        // First column of the first row, or null when no row matches; args fill the ?
        // placeholders.
        Cursor c = DbHelper.db.rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    // Job 1: first start asks for the agreement; accepting writes 31 and builds the desktop.
    @Test
    public void firstStartAgreementAccepted() {
        // With dbPath cleared, MainApplication.onCreate must set it back to the files directory;
        // the anonymous subclass reaches the protected attachBaseContext from its initializer.
        DbHelper.dbPath = null;
        new MainApplication() {{ attachBaseContext(app); }}.onCreate();
        assertEquals(app.getFilesDir().getPath(), DbHelper.dbPath);

        // Setting 31 is unset here, so the agreement is started for result 2 and the pager has no
        // adapter until it is accepted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult agreeStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Agree.class.getName(), agreeStart.intent.getComponent().getClassName());
        assertEquals(2, agreeStart.requestCode);
        assertNull(main.viewPager.getAdapter());

        Agree agree = Robolectric.buildActivity(Agree.class, agreeStart.intent).setup().get();
        agree.findViewById(R.id.agreebtn).performClick();
        assertTrue(agree.isFinishing());
        assertEquals(2, shadowOf(agree).getResultCode());
        assertEquals("1", SettingsStore.getSetting(31));

        // Result 2 from Agree builds the desktop without finishing.
        shadowOf(main).receiveResult(agreeStart.intent, 2, null);
        assertNotNull(main.viewPager.getAdapter());
        assertFalse(main.isFinishing());
        // A later start finds setting 31 and goes straight to the desktop.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivityForResult()); // straight to the desktop
        assertNotNull(later.viewPager.getAdapter());
    }

    @Test
    public void declinedAgreementClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent agreeIntent = shadowOf(main).getNextStartedActivity();
        Agree agree = Robolectric.buildActivity(Agree.class, agreeIntent).setup().get();
        agree.findViewById(R.id.disagreebtn).performClick();
        // Whatever Agree returns on decline makes the desktop finish, and setting 31 stays empty.
        shadowOf(main).receiveResult(agreeIntent, shadowOf(agree).getResultCode(), null);
        assertTrue(main.isFinishing());
        assertEquals("", SettingsStore.getSetting(31));
    }

    // Job 2: first-run defaults and the six built-in tiles, not seeded twice.
    @Test
    public void firstRunDatabase() {
        desktop();
        // First run sets setting 24 to "20" and setting 6 to "2", then seeds six fixed, checked
        // built-in tiles.
        assertEquals("20", SettingsStore.getSetting(24));
        assertEquals("2", SettingsStore.getSetting(6));
        assertEquals("sms,soscall,mylocation,Magnifying,sanyanggjbtn,jisuan",
                one("select group_concat(packageName) from (select packageName from programlist order by sort desc)"));
        assertEquals("6", one("select count(*) from programlist where fixed=1 and checked=1"));
        // A second launch must not seed again: the count stays 6.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("6", one("select count(*) from programlist"));
    }

    // Job 3 and 11: columns by setting 6, page dots, clock header, almanac, badges.
    @Test
    public void desktopPagesAndHeader() {
        MainActivity a = desktop();
        // With setting 6 "2" there are two columns; 6 tiles plus the add tile fill page 0's 4
        // cells and spill onto a second page of 6, so pageCount and the dots are 2.
        assertEquals(2, MainActivity.columnCount);                  // first run: "2"
        assertEquals(2, MainActivity.pageCount);                    // 6 tiles + add tile over 4 + 6
        assertEquals(2, a.indicatorLayout.getChildCount());
        assertEquals(4, page(a, 0).adapter.getCount());
        assertNoBadgeOnEmptyCells(page(a, 1));

        SettingsStore.setSetting("1", 32);
        SettingsStore.setSetting("2", 14);
        // A numsNew count on jisuan should show its badge once the pages are redrawn.
        DbHelper.db.execSQL("update programlist set numsNew=2 where packageName='jisuan'");
        // Style "1" with settings 32 and 14 as set above gives three columns, the bgcolor_2_0
        // background and 6 cells on page 0.
        style(a, "1");
        assertEquals(3, MainActivity.columnCount);
        assertEquals(R.drawable.bgcolor_2_0, shadowOf(a.mainLayout.getBackground()).getCreatedFromResId());
        DesktopFragment p0 = page(a, 0);
        assertEquals(6, p0.adapter.getCount());
        assertEquals(View.VISIBLE, badge(p0, "jisuan").getVisibility());
        assertEquals(View.GONE, badge(p0, "soscall").getVisibility());
        // Sort 0 puts the new tile last; after the redraw page 1 must still hide badges on its
        // empty cells.
        DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values ('com.example.added',0,0,1,0)");
        style(a, "1");                                              // a tile added, as ProgramList's save redraws
        assertNoBadgeOnEmptyCells(page(a, 1));
        p0 = page(a, 0);

        Calendar now = Calendar.getInstance();
        // The clock reads two-digit 12-hour time; the greeting comes from getPeriodOfDay for the
        // hour, the weekday from weekNames at DAY_OF_WEEK − 1 (Sunday is 1, index 0), and the date
        // starts with month and day.
        assertTrue(p0.clockText.getText().toString().matches("(0\\d|1[0-2]):\\d\\d"));
        assertEquals(ContactHelper.getPeriodOfDay(now.get(Calendar.HOUR_OF_DAY)), p0.nameText.getText().toString());
        assertEquals(DesktopFragment.weekNames[now.get(Calendar.DAY_OF_WEEK) - 1], p0.weekText.getText().toString());
        assertTrue(p0.dateText.getText().toString().startsWith((now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日"));

        // Tapping the time opens Huangli, passing the shown weekday as "week".
        p0.timeLayout.performClick();
        Intent almanac = shadowOf(a).getNextStartedActivity();
        assertEquals(Huangli.class.getName(), almanac.getComponent().getClassName());
        assertEquals(p0.weekText.getText().toString(), almanac.getCharSequenceExtra("week").toString());
    }

    // Job 3: the almanac shows the day and takes another one from Seldate.
    @Test
    public void almanacShowsChosenDay() {
        // The week extra is shown as given; the date line is built from today's year, month and
        // day.
        Huangli h = Robolectric.buildActivity(Huangli.class, new Intent().putExtra("week", "星期三")).setup().get();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日", h.dateText.getText().toString());
        assertEquals("星期三", h.weekText.getText().toString());
        assertTrue(h.lunarText.getText().toString().startsWith("农历"));

        h.findViewById(R.id.seldatebtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(h).getNextStartedActivityForResult();
        Seldate s = Robolectric.buildActivity(Seldate.class, pick.intent).setup().get();
        // Today sits at cell 4, so cell 5 is tomorrow.
        assertEquals(4, s.mSelOffset);                               // today is highlighted
        android.widget.GridView grid = s.findViewById(R.id.gridView1);
        grid.performItemClick(null, 5, 5);                           // tomorrow
        // Seldate's result and data are played back to Huangli, which then shows tomorrow's day
        // and its weekday name; Calendar.add rolls over month ends.
        shadowOf(h).receiveResult(pick.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)), h.dayText.getText().toString());
        assertEquals(h.getString(Huangli.WEEK_NAMES[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]), h.weekText.getText().toString());
    }

    // Job 4: the built-in tiles open their screens.
    @Test
    public void builtInTileClicks() {
        MainActivity a = desktop();
        style(a, "1");
        DesktopFragment p0 = page(a, 0);
        // Tile package to the activity its click must start; each click consumes the next started
        // intent.
        String[][] opens = {{"jisuan", JisuanmainActivity.class.getName()}, {"soscall", Sos.class.getName()},
                {"sanyanggjbtn", News.class.getName()}};
        for (String[] o : opens) {
            click(p0, o[0]);
            assertEquals(o[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        click(p0, "Magnifying");
        ShadowActivity.IntentForResult magnifier = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Magnifying.class.getName(), magnifier.intent.getComponent().getClassName());
        // The magnifier is started for result with request code 200.
        assertEquals(200, magnifier.requestCode);

        // Opening SMS clears the unread count back to 0.
        AppSettings.unreadSms = 2;
        click(p0, "sms");
        assertEquals(Sms.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppSettings.unreadSms);

        // The edit-desktop tile is on page 1 and opens ProgramList for result 21.
        click(page(a, 1), "editdesktopbtn");
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProgramList.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(21, edit.requestCode);
    }

    // Job 4: my location asks for the map privacy first, then opens.
    @Test
    public void myLocationAfterPrivacy() {
        MainActivity a = desktop();
        // The first click shows a Messagebox that answers 300; that answer stores setting 57 and
        // opens myLocation, and later clicks open it directly.
        click(page(a, 0), "mylocation");
        ShadowActivity.IntentForResult box = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Messagebox.class.getName(), box.intent.getComponent().getClassName());
        assertEquals(300, box.intent.getIntExtra("resultCode", 0));
        shadowOf(a).receiveResult(box.intent, 300, new Intent());
        assertEquals("1", SettingsStore.getSetting(57));
        assertEquals(myLocation.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(page(a, 0), "mylocation");
        assertEquals(myLocation.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 4 and 7: a contact tile shows the call button; its click dials.
    @Test
    public void contactTileAndCallButton() {
        MainActivity a = desktop();
        DesktopFragment p0 = page(a, 0);
        // An in-memory contact tile replaces cell 0, not stored in the table; subtitle holds the
        // number shown on the call button's tag.
        DesktopFragment.AppItem contact = p0.new AppItem();
        contact.packageName = "istelnumber";
        contact.subtitle = "10086";
        p0.items.set(0, contact);
        click(p0, "istelnumber");
        assertEquals(View.VISIBLE, a.callButton.getVisibility());
        assertEquals("10086", a.callButton.getTag());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE granted, the button dials tel:<tag> with ACTION_CALL and hides itself.
        a.callButton.performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        assertEquals(View.INVISIBLE, a.callButton.getVisibility());
    }

    // Job 4: another app starts by package; one that cannot start is offered for removal.
    @Test
    public void otherAppTiles() {
        MainActivity a = desktop();
        // A package that is not installed cannot start, so its click offers removal through a
        // Messagebox for result 19 carrying the package.
        DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort,numsNew) values ('com.example.gone',0,0,1,20,null)");
        style(a, "1");
        click(page(a, 0), "com.example.gone");
        ShadowActivity.IntentForResult box = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Messagebox.class.getName(), box.intent.getComponent().getClassName());
        assertEquals(19, box.requestCode);
        assertEquals("com.example.gone", box.intent.getStringExtra("resultvalue"));
        // Answering 19 with the package deletes its row, and the redraw drops the tile.
        shadowOf(a).receiveResult(box.intent, 19, new Intent().putExtra("resultvalue", "com.example.gone"));
        idle();
        assertEquals("0", one("select count(*) from programlist where packageName='com.example.gone'"));
        assertEquals(-1, tile(page(a, 0), "com.example.gone"));

        // An installed app is started and its count cleared.
        DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort,numsNew) values (?,0,0,1,20,3)", new Object[]{app.getPackageName()});
        // The test app's own package is installed; starting it resolves to MainActivity, and its
        // count of 3 is reset to 0.
        style(a, "1");
        click(page(a, 0), app.getPackageName());
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("0", one("select numsNew from programlist where packageName=?", app.getPackageName()));
    }

    // Job 5: phone and settings buttons, the one-time activation prompt, rebuild on return.
    @Test
    public void phoneAndSettingsButtons() {
        MainActivity a = desktop();
        // The phone button opens Mainphone for result 18.
        a.findViewById(R.id.tel_layout).performClick();
        ShadowActivity.IntentForResult phone = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Mainphone.class.getName(), phone.intent.getComponent().getClassName());
        assertEquals(18, phone.requestCode);
        DbHelper.db.execSQL("update programlist set checked=0 where packageName='sms'");
        AppSettings.desktopChanged = true;                               // a changed desktop
        // Any return with desktopChanged set rebuilds the pages and clears the flag; sms was
        // unticked, so its tile is gone.
        shadowOf(a).receiveResult(phone.intent, 0, null);
        idle();
        assertFalse(AppSettings.desktopChanged);
        assertEquals(-1, tile(page(a, 0), "sms"));

        a.findViewById(R.id.setup_layout).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(setting.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(20, settings.requestCode);
        // The first return from settings stores "1" in setting 26 and shows a box for result 13.
        shadowOf(a).receiveResult(settings.intent, 0, null);
        assertEquals("1", SettingsStore.getSetting(26));
        ShadowActivity.IntentForResult box = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(13, box.requestCode);
        // Answering 13 asks for the overlay permission; once it is granted and 600 ms have passed,
        // settings 17 and 9 are written and a success message box follows.
        shadowOf(a).receiveResult(box.intent, 13, new Intent());
        ShadowActivity.IntentForResult overlay = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(overlay.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("2", SettingsStore.getSetting(17));
        assertEquals("1", SettingsStore.getSetting(9));
        assertEquals("已成功开通", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("messagetxt"));

        // Setting 26 is already set, so a second return shows nothing.
        shadowOf(a).receiveResult(settings.intent, 0, null);          // shown once only
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // Job 6: the torch turns the flash on and off; without permission a message box asks first.
    // A torch left on gives the camera back when the desktop is destroyed.
    @Test
    public void torch() {
        // The torch needs a flash feature on the device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity a = desktop();
        View led = a.findViewById(R.id.led_layout);
        led.performClick();
        // Without CAMERA a message box for result 10 comes first; answering it requests the
        // permission with code 10.
        ShadowActivity.IntentForResult box = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(10, box.requestCode);
        shadowOf(a).receiveResult(box.intent, 10, new Intent());
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With permission each click toggles the icon between torch and torch_off, and the camera
        // is held only while lit.
        led.performClick();
        ImageView image = a.findViewById(R.id.led_image);
        assertEquals(R.drawable.torch, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNotNull(a.camera);
        led.performClick();
        assertEquals(R.drawable.torch_off, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(a.camera);
        led.performClick();
        Camera camera = a.camera;
        // Left lit, the camera is released when the desktop is destroyed.
        desktopController.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    // Job 8: Back goes to page 0; there it is swallowed while the app is home, else shows the exit tip.
    @Test
    public void backKey() {
        MainActivity a = desktop();
        a.viewPager.setCurrentItem(1, false);
        idle();
        // Back on a later page returns to page 0 rather than exiting.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals(0, a.viewPager.getCurrentItem());
        // The app is the only home here, so Back is swallowed and the exit tip stays hidden.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);                     // the only home app here
        assertEquals(View.INVISIBLE, a.exitTipLayout.getVisibility());

        // Resolving the home intent to the platform chooser means no default home, so Back shows
        // the exit tip.
        ResolveInfo chooser = new ResolveInfo();                      // several homes, none default
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), chooser);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.VISIBLE, a.exitTipLayout.getVisibility());
        a.findViewById(R.id.cancelexitbtn).performClick();
        assertEquals(View.INVISIBLE, a.exitTipLayout.getVisibility());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Exit finishes the desktop; cancel only hides the tip.
        a.findViewById(R.id.exitbtn).performClick();
        assertTrue(a.isFinishing());
    }

    // Job 9: info line and notification badges (an app that never had a count gets one).
    @Test
    public void infoLineAndNotificationBadge() {
        MainActivity a = desktop();
        // Status 3 shows a fixed info text and status 1 shows the settings count; the info text
        // hides itself within 5 seconds.
        new StatusCallback(a).showStatus(3, "");
        assertEquals(View.VISIBLE, a.infoText.getVisibility());
        assertEquals("网络有变化", a.infoText.getText().toString());
        new StatusCallback(a).showStatus(1, "");
        assertEquals(View.VISIBLE, a.settingCountText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, a.infoText.getVisibility());

        // An app tile whose numsNew starts NULL.
        DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values ('com.example.chat',0,0,1,20)");
        NotificationMonitor monitor = Robolectric.setupService(NotificationMonitor.class);
        monitor.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0));
        monitor.onNotificationRemoved(new StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0));
        idle();
        // After a post and a removal for the same package the count stands at 1: removal does not
        // lower it.
        assertEquals("1", one("select numsNew from programlist where packageName='com.example.chat'"));
        style(a, "1");
        assertEquals(View.VISIBLE, badge(page(a, 0), "com.example.chat").getVisibility());
    }

    // SmsCallback: a counted SMS shows on the sms tile, also after another page has gone.
    @Test
    public void smsBadge() {
        MainActivity a = desktop();
        // Nine more tiles push the page count to 3.
        for (int i = 0; i < 9; i++)
            DbHelper.db.execSQL("insert into programlist (packageName,fixed,checked,canhide,sort) values (?,0,0,1,1)", new Object[]{"com.example.app" + i});
        style(a, "1");
        assertEquals(3, MainActivity.pageCount);
        a.viewPager.setCurrentItem(1, false);
        idle();
        // Going 0 → 1 → 0 drops page 2; the SMS callback must still reach page 0.
        a.viewPager.setCurrentItem(0, false);                         // page 2 is dropped
        idle();
        assertNotNull(SmsReceiver.callback);
        AppSettings.unreadSms = 1;
        // The callback redraws with the unread count of 1, showing the sms badge.
        SmsReceiver.callback.onSms();
        assertEquals(View.VISIBLE, badge(page(a, 0), "sms").getVisibility());
    }

    // The daily update check: an update found shows the settings badge and offers Update.
    @Test
    public void updateFoundOffersUpdate() {
        MainActivity a = desktop();
        // updateFlag "Y" and not busy, with callback result 1, count as an update found: settings
        // badge and a box for result 3.
        AppSettings.updateFlag = "Y";
        AppSettings.isBusy = false;
        UpdateChecker.callback.onResult(1, "");
        assertEquals(View.VISIBLE, a.settingCountText.getVisibility());
        ShadowActivity.IntentForResult box = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, box.requestCode);
        // Answering 3 starts Update.
        shadowOf(a).receiveResult(box.intent, 3, new Intent());
        assertEquals(Update.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 10: the splash is started after the interval; its results are counted.
    @Test
    public void adSplashFromDesktop() {
        // The splash is due when the ad SDK is ready and setting 15 lies three hours back; setting
        // 39 is passed as "oknums".
        AppSettings.adSdkReady = true;
        SettingsStore.setSetting("1", 31);
        SettingsStore.setSetting(today, 22);
        SettingsStore.setSetting("3", 39);
        SettingsStore.setSetting(String.valueOf(System.currentTimeMillis() - 3 * 3600 * 1000L), 15);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult splash = shadowOf(c.get()).getNextStartedActivityForResult();
        assertEquals(LogoActivity.class.getName(), splash.intent.getComponent().getClassName());
        assertEquals(15, splash.requestCode);
        assertEquals(3, splash.intent.getIntExtra("oknums", -1));
        // Result 2 stores "1" in setting 40; result 1 stores today in setting 38.
        shadowOf(c.get()).receiveResult(splash.intent, 2, null);
        assertEquals("1", SettingsStore.getSetting(40));
        shadowOf(c.get()).receiveResult(splash.intent, 1, null);
        assertEquals(today, SettingsStore.getSetting(38));

        // Showing the splash has restarted the interval, so a resume starts nothing.
        c.pause().resume();                                          // interval not passed
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
    }

    @Test
    public void adSplashTickedBoxReturnsOne() {
        // adname "0" shows the checkbox; ticking it finishes with result 1 within 3 seconds.
        Intent i = new Intent(app, LogoActivity.class).putExtra("adname", "0").putExtra("oknums", 0);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, i).setup().get();
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日",
                ((TextView) logo.findViewById(R.id.dateview)).getText().toString());
        CheckBox box = logo.findViewById(R.id.Nshowadbtn);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logo.isFinishing());
        assertEquals(1, shadowOf(logo).getResultCode());
    }

    @Test
    public void adSplashWithoutAdClosesByItsTimer() {
        // An empty adname hides the checkbox; the timer still closes the splash within 3 seconds
        // with RESULT_CANCELED.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent i = new Intent(app, LogoActivity.class).putExtra("adname", "").putExtra("oknums", 1);
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, i).setup().get();
        assertEquals(View.INVISIBLE, logo.findViewById(R.id.Nshowadbtn).getVisibility());
        assertFalse(logo.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(logo).getResultCode());
    }

    // Job 11: setting 6 "0" uses the wallpaper cropped to the screen, cached as a file.
    @Test
    public void wallpaperBackground() {
        MainActivity a = desktop();
        // Style "0" gives three columns and writes the cropped wallpaper as screenimgae.jpg under
        // photoDir.
        style(a, "0");
        assertEquals(3, MainActivity.columnCount);
        assertTrue(new File(AppSettings.photoDir + "/screenimgae.jpg").isFile());
        assertNotNull(a.mainLayout.getBackground());
    }

    // Job 12: TopnullActivity only brings the app forward and goes.
    @Test
    public void topnullFinishesAtOnce() {
        // Already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(TopnullActivity.class).setup().get().isFinishing());
    }
}
