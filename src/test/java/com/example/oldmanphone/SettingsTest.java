/*
 * Robolectric tests for the settings screen (`setting`) and the screens it opens, run on a
 * simulated main looper with native graphics so bitmaps are really drawn and decoded. Each test
 * builds one activity, drives it through clicks, `receiveResult` calls or direct callbacks, and
 * then reads back what was stored through `SettingsStore`, the `DbHelper` database or the intents
 * the activity started. Settings are addressed by number, so each assertion ties a row or control
 * to the number it writes. `setUp` must run first, because it resets the static fields of
 * `DbHelper`, `ContactHelper` and `AppSettings`, which the screens read directly and which would
 * otherwise carry over between tests.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.SettingUpdateListener;
import app.calculator.UpdateChecker;
import app.io.SettingsStore;

/** The settings screen and its sub-screens (issue 7), one test per job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The Robolectric application of the current test, used for its files, cache and package
     * manager and to grant permissions.
     */
    private Application app;

    /**
     * Static state lives for the whole JVM, so every test starts by pointing it at this test's
     * application: clearing `DbHelper.db` makes the next use open a database under the new files
     * dir, and the 1080 by 1920 screen is the size the background crop test relies on.
     */
    @Before
    public void setUp() {
        // Fetched per test because Robolectric gives each test a fresh application with its own
        // files and cache directories.
        app = RuntimeEnvironment.getApplication();
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        ContactHelper.screenWidth = 1080;
        ContactHelper.screenHeight = 1920;
        AppSettings.photoDir = app.getFilesDir().getPath() + "/photo";
        // A plain unstarted activity gives code that reads `ContactHelper.activity` something to
        // use; the exit-row test swaps in a started one so its finishing can be observed.
        ContactHelper.activity = Robolectric.buildActivity(Activity.class).get();
        // the cache tasks run at once; their results come with the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without advancing the clock, so
        // results posted by the synchronous cache tasks reach the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Another app is the default home (the system chooser answers), so the exit row is listed.
    private void otherHome() {
        // Disabling `MainActivity` takes this app out of the home candidates, and registering the
        // system resolver as the answer for `ACTION_MAIN` with `CATEGORY_HOME` makes the settings
        // screen see that no app of its own is the default.
        PackageManager pm = app.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(app, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), chooser);
    }

    private setting startSetting() {
        // `setup()` carries the activity through create, start and resume, and the idle lets
        // posted work such as the first-run defaults and the cache-size task finish before
        // assertions.
        setting a = Robolectric.buildActivity(setting.class).setup().get();
        idle();
        return a;
    }

    private static void click(setting a, int row) {
        // Passing the row as both position and id reaches the list's item click listener as if row
        // `row` were tapped; no view is needed because the listener is keyed by position.
        a.listView.performItemClick(null, row, row);
    }

    // the activity started last (the queue, newest first, is emptied)
    private static Intent next(Activity a) {
        // Clearing after the read means a later `next` only sees activities started after this
        // call, so a stale start cannot satisfy an assertion.
        Intent last = shadowOf(a).getNextStartedActivity();
        shadowOf(a).clearNextStartedActivities();
        return last;
    }

    // the last start for a result, leaving out plain starts (-1)
    private static ShadowActivity.IntentForResult nextForResult(Activity a) {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null && r.requestCode < 0) ;
        // Starts made with `startActivity` appear in this queue with request code -1, so the loop
        // skips them; it returns null when no start for a result is left.
        return r;
    }

    private static String cls(Intent i) {
        // Fails with a null pointer if the intent was built from an action only, so it is used
        // only on intents that name a class.
        return i.getComponent().getClassName();
    }

    // Job 1: first run writes the defaults, the rows sit in their places and open their screens.
    @Test
    public void settingRowsDefaultsAndScreens() {
        // With no overlay permission and another app as home, the screen lists 25 rows including
        // the exit row at 23.
        otherHome();
        ShadowSettings.setCanDrawOverlays(false);
        setting a = startSetting();
        assertEquals(25, a.adapter.getCount());
        assertEquals("0", a.items.get(0).value);  // no overlay permission: home mode shows off
        // These values come from the first-run defaults alone, because the test never writes a
        // setting before starting the screen.
        assertEquals("2", SettingsStore.getSetting(17));
        assertEquals("1", SettingsStore.getSetting(9));
        assertEquals("0", SettingsStore.getSetting(5));
        assertEquals("20", SettingsStore.getSetting(24));
        assertEquals("1", SettingsStore.getSetting(12));
        assertEquals("1", SettingsStore.getSetting(19));
        assertEquals("0", SettingsStore.getSetting(48));
        assertEquals("0", SettingsStore.getSetting(6));
        assertTrue(a.items.get(1).hasNewFlag);  // just set up: new mark
        // Row 2 has no item entry, so the adapter must still draw that position, which the loop at
        // the end checks.
        assertNull(a.items.get(2));
        assertEquals(a.getString(R.string.exitsystem), a.items.get(23).title);
        // `rows` and `screens` are parallel: tapping `rows[i]` must start `screens[i]`, for
        // example row 13 starts `Fontsize`.
        int[] rows = {5, 6, 8, 9, 11, 12, 13, 15, 18, 21};
        Class<?>[] screens = {Telselect.class, Setupsound.class, LocationSetup.class, Safetysetup.class,
                Setupwindowstype.class, ProgramList.class, Fontsize.class, Baoshisetup.class, Share.class, Information.class};
        for (int i = 0; i < rows.length; i++) {
            click(a, rows[i]);
            assertEquals(screens[i].getName(), cls(next(a)));
        }
        // every row draws
        for (int i = 0; i < a.adapter.getCount(); i++)
            assertNotNull(a.adapter.getView(i, null, a.listView));
    }

    // Job 1: the switches, with the overlay prompt when it is missing.
    @Test
    public void settingSwitchesAndOverlayPrompt() {
        ShadowSettings.setCanDrawOverlays(true);
        setting a = startSetting();
        // The row view is built fresh from the adapter, so its switch is wired to the current
        // item; clicking it flips setting 9 from the default "1" to "0".
        View lockRow = a.adapter.getView(1, null, a.listView);
        lockRow.findViewById(R.id.onoffbtn).performClick();  // on by default → off
        assertEquals("0", SettingsStore.getSetting(9));
        // Row 0's switch writes setting 17, which starts at "1" here because overlays are allowed.
        a.adapter.getView(0, null, a.listView).findViewById(R.id.onoffbtn).performClick();
        assertEquals("0", SettingsStore.getSetting(17));

        // unknown-caller protection needs phone state + contacts: asked for first
        a.adapter.getView(3, null, a.listView).findViewById(R.id.onoffbtn).performClick();
        // Without the permissions the switch only opens a `Messagebox`, and setting 1 stays unset.
        assertEquals(Messagebox.class.getName(), cls(next(a)));
        assertEquals("", SettingsStore.getSetting(1));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG);
        a.adapter.getView(3, null, a.listView).findViewById(R.id.onoffbtn).performClick();
        // After the grant the same click succeeds and setting 1 becomes "1"; row 4 then writes
        // setting 5 the same way.
        assertEquals("1", SettingsStore.getSetting(1));
        a.adapter.getView(4, null, a.listView).findViewById(R.id.onoffbtn).performClick();
        assertEquals("1", SettingsStore.getSetting(5));

        // lock screen back on without the overlay permission: prompt code 8, then the overlay page
        ShadowSettings.setCanDrawOverlays(false);
        a.adapter.getView(1, null, a.listView).findViewById(R.id.onoffbtn).performClick();
        Intent box = next(a);
        // The box carries result code 8 so its answer can be told apart on return, and setting 9
        // stays "0" until the permission exists.
        assertEquals(8, box.getIntExtra("resultCode", 0));
        assertEquals("0", SettingsStore.getSetting(9));
        // Answering the box with code 8 opens the system overlay page for result 40 and, as a
        // plain start, the `Tishibox` explaining why.
        shadowOf(a).receiveResult(box, 8, null);
        ShadowActivity.IntentForResult overlay = nextForResult(a);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals(40, overlay.requestCode);
        assertEquals(Tishibox.class.getName(), cls(next(a)));
    }

    // Job 1 + 5 + 4: lock through Locksel; while locked rows show the box; unlock with the password.
    @Test
    public void settingLockAndUnlock() {
        setting a = startSetting();
        // The lock button opens `Locksel`; its answer is fed back with the same intent so
        // `onActivityResult` sees it as that request.
        a.findViewById(R.id.locksettingbtn).performClick();
        Intent sel = next(a);
        assertEquals(Locksel.class.getName(), cls(sel));
        // Answer 1 locks: setting 45 becomes "1" and `isLocked` turns true.
        shadowOf(a).receiveResult(sel, 1, null);
        assertEquals("1", SettingsStore.getSetting(45));
        assertTrue(a.isLocked);
        click(a, 5);
        // While locked, row 5 opens a `Messagebox` with the `notset` text instead of its own
        // screen.
        Intent box = next(a);
        assertEquals(Messagebox.class.getName(), cls(box));
        assertEquals(a.getString(R.string.notset), box.getStringExtra("messagetxt"));
        click(a, 21);  // system messages stay open while locked
        assertEquals(Information.class.getName(), cls(next(a)));

        SettingsStore.setSetting("123", 46);
        // With password "123" stored in setting 46, answer 2 does not unlock at once; setting 45
        // stays "1" and `Lockpassword` opens with `dotype` 1 to verify.
        shadowOf(a).receiveResult(sel, 2, null);  // unlock asks for the password first
        assertEquals("1", SettingsStore.getSetting(45));
        Intent pwd = next(a);
        assertEquals(Lockpassword.class.getName(), cls(pwd));
        assertEquals(1, pwd.getIntExtra("dotype", 0));
        // Result 22 from `Lockpassword` is the verified-password answer that finally writes "0" to
        // setting 45.
        shadowOf(a).receiveResult(pwd, 22, null);
        assertEquals("0", SettingsStore.getSetting(45));
        assertFalse(a.isLocked);
        shadowOf(a).receiveResult(sel, 3, null);  // change the password
        // Answer 3 opens `Lockpassword` with `dotype` 2, the set-password mode.
        assertEquals(2, next(a).getIntExtra("dotype", 0));
    }

    // Job 1 + 9: the cache row shows the size from CacheHelper and clears at 2 MiB or more.
    @Test
    public void settingCacheRow() throws Exception {
        File big = new File(app.getCacheDir(), "d/big.bin");
        big.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 3 MiB is over the 2 MiB threshold, so the first screen offers to clear; the nested
            // directory checks that clearing reaches subfolders.
            out.write(new byte[3 * 1024 * 1024]);
        }
        setting a = startSetting();
        assertTrue(a.items.get(19).summary.endsWith(a.getString(R.string.clicktoclear)));
        click(a, 19);
        // The clear task runs on the direct executor, and its result is delivered only on this
        // idle.
        idle();
        assertFalse(big.exists());
        assertEquals(a.getString(R.string.clearcacheok), a.items.get(19).summary);
        assertEquals(View.GONE, a.progressBar.getVisibility());

        File small = new File(app.getCacheDir(), "small.bin");
        try (FileOutputStream out = new FileOutputStream(small)) {
            out.write(new byte[1000]);
        }
        // A new screen reads the cache size again; 1000 bytes is under 2 MiB, so `canClearCache`
        // is false and clicking row 19 leaves the file in place.
        setting b = startSetting();  // under 2 MiB: "no need to clear", and the row does nothing
        assertFalse(b.canClearCache);
        assertTrue(b.items.get(19).summary.endsWith(b.getString(R.string.nocache)));
        click(b, 19);
        idle();
        assertTrue(small.exists());
    }

    // Job 1 + 9: an update found marks the version row; the row opens Update; the exit row asks.
    @Test
    public void settingVersionAndExitRows() {
        otherHome();
        setting a = startSetting();
        // The update check is posted with a delay, so 200 ms of looper time is advanced before
        // checking that the screen registered its listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));  // the update check starts
        assertTrue(UpdateChecker.callback instanceof SettingUpdateListener);
        assertNotNull(a.loader.task);
        // Listener results are fed in directly: 0 leaves row 17 unmarked, 1 marks it and shows its
        // `updatebtn`, and each result needs an idle to reach the list.
        new SettingUpdateListener(a).onResult(0, "");
        idle();
        assertFalse(a.items.get(17).hasNewFlag);
        new SettingUpdateListener(a).onResult(1, "");
        idle();
        assertTrue(a.items.get(17).hasNewFlag);
        assertEquals(View.VISIBLE, a.adapter.getView(17, null, a.listView).findViewById(R.id.updatebtn).getVisibility());
        click(a, 17);
        ShadowActivity.IntentForResult update = nextForResult(a);
        assertEquals(Update.class.getName(), cls(update.intent));
        // `Update` is started for result 14, so the screen can react when it returns.
        assertEquals(14, update.requestCode);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The exit row finishes whatever `ContactHelper.activity` holds, so a started activity is
        // put there to observe it.
        ContactHelper.activity = home;
        click(a, 23);
        Intent ask = next(a);
        // The exit row first asks through a box with result code 5; answering 5 finishes the home
        // activity.
        assertEquals(5, ask.getIntExtra("resultCode", 0));
        shadowOf(a).receiveResult(ask, 5, null);
        assertTrue(home.isFinishing());
    }

    // Job 1: rows 11 and 15 are rewritten when their screens return.
    @Test
    public void settingRowsRefreshOnReturn() {
        setting a = startSetting();
        // Setting 6 is "2", so after `onActivityResult` with request 6 row 11 shows the first line
        // of `windowstype3`.
        SettingsStore.setSetting("2", 6);
        a.onActivityResult(6, 0, null);
        assertEquals(a.getString(R.string.windowstype3).split("\n")[0], a.items.get(11).summary);
        // Each of the 24 characters is one hour, so "...11" selects hours 22 and 23; request 7
        // rebuilds row 15 as "22h 23h " with the `hour` string after each number and a trailing
        // space.
        SettingsStore.setSetting("000000000000000000000011", 13);
        a.onActivityResult(7, 0, null);
        String h = a.getString(R.string.hour);
        assertEquals("22" + h + " 23" + h + " ", a.items.get(15).summary);
        // With setting 12 at "0" the time range text becomes `disableuse` whatever hours are
        // stored.
        SettingsStore.setSetting("0", 12);
        assertEquals(a.getString(R.string.disableuse), a.getTimeRangeText());
    }

    /**
     * Counts the rows of `phonesound` and copies the first row's `selindex` into `selindex[0]`;
     * the array serves as an out parameter, and it is left unchanged when the table is empty.
     */
    private int soundRows(int[] selindex) {
        Cursor c = DbHelper.db.rawQuery("select selindex from phonesound", null);
        int n = c.getCount();
        if (c.moveToFirst()) selindex[0] = c.getInt(0);
        c.close();
        return n;
    }

    // Job 2: key-sound mode in phonesound, speak contacts (36), announce callers (37).
    @Test
    public void setupsoundChoices() {
        // Speech is marked available so the speech options are built enabled.
        AppSettings.speechAvailable = true;
        Setupsound a = Robolectric.buildActivity(Setupsound.class).setup().get();
        int[] sel = {-1};
        // After each click the table still holds one row, so a choice replaces the stored row and
        // adds none; `rb1` stores 1 and `rb0` stores 0.
        a.rb1.performClick();
        assertEquals(1, soundRows(sel));
        assertEquals(1, sel[0]);
        a.rb0.performClick();
        assertEquals(1, soundRows(sel));
        assertEquals(0, sel[0]);
        assertEquals(View.INVISIBLE, a.rb2.getVisibility());

        a.contactSpeechBox.performClick();  // on by default → off
        assertEquals("0", SettingsStore.getSetting(36));
        // Without phone-state and call-log permissions the box stays unchecked and a box with
        // result code 1 explains why.
        a.callSpeechBox.performClick();  // no permissions yet: stays off and explains why
        assertFalse(a.callSpeechBox.isChecked());
        Intent box = next(a);
        assertEquals(1, box.getIntExtra("resultCode", 0));
        shadowOf(a).receiveResult(box, 1, null);  // its OK asks for them
        // Answering that box with 1 requests the permissions under request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // The callback is called by hand because Robolectric does not deliver one; only then are
        // setting 37 and the box set.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertEquals("1", SettingsStore.getSetting(37));
        assertTrue(a.callSpeechBox.isChecked());
        a.callSpeechBox.performClick();
        assertEquals("0", SettingsStore.getSetting(37));

        AppSettings.speechAvailable = false;  // no speech engine: the speech options are off and hidden
        // A second screen built with speech unavailable disables the contact speech box, hides
        // `otherLayout` and falls back to `rb0`.
        Setupsound b = Robolectric.buildActivity(Setupsound.class).setup().get();
        assertFalse(b.contactSpeechBox.isEnabled());
        assertEquals(View.GONE, b.otherLayout.getVisibility());
        assertTrue(b.rb0.isChecked());
    }

    private static Bitmap decode(File file) throws Exception {
        // The stream is closed as soon as decoding ends; the return value is null if the file is
        // not an image.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    // Job 3: wallpaper or fixed background, its colour, and a gallery picture as background file.
    @Test
    public void setupwindowstypeBackground() throws Exception {
        // Setting 6 at "1" opens the screen with `rb1` checked and the colour choices shown.
        SettingsStore.setSetting("1", 6);
        Setupwindowstype a = Robolectric.buildActivity(Setupwindowstype.class).setup().get();
        assertTrue(a.rb1.isChecked());
        assertEquals(View.VISIBLE, a.colorLayout.getVisibility());
        // `bt3` stores colour choice "3" in setting 14.
        a.bt3.performClick();
        assertEquals("3", SettingsStore.getSetting(14));
        // Choosing `rb0` writes "0" to setting 6, hides the colours and sets
        // `AppSettings.backgroundChanged` to 1.
        a.rb0.performClick();
        assertEquals("0", SettingsStore.getSetting(6));
        assertFalse(a.rb1.isChecked());
        assertEquals(View.GONE, a.colorLayout.getVisibility());
        assertEquals(1, AppSettings.backgroundChanged);

        // Without storage permission `button1` only opens a box with result code 11; after the
        // grant it starts an `ACTION_PICK` for result 1.
        a.findViewById(R.id.button1).performClick();  // no storage permission: the box, code 11
        assertEquals(11, next(a).getIntExtra("resultCode", 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult pick = nextForResult(a);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);

        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The gallery answer is a content URI, so the shadow resolver is given the PNG bytes to
        // return when the screen opens it.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap saved = decode(new File(AppSettings.photoDir + "/screenimgae.jpg"));
        // 400 by 200 cut to 1080:1920 at the full height gives 200 × 1080 / 1920 = 112.5, so the
        // saved picture is 112 by 200.
        assertEquals(112, saved.getWidth());  // cut to the screen's 1080:1920 at the full height
        assertEquals(200, saved.getHeight());
    }

    // Photo crop (from Selphoto): after OK the screen still draws until it is gone, and OK again crops again.
    @Test
    public void imagecutOkKeepsPicture() throws Exception {
        File png = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A square 400 by 400 PNG in the cache stands as the picked photo, with a 100 by 100
            // output asked for.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppSettings.cacheDir = app.getCacheDir().getPath();
        Intent i = new Intent(app, Imagecut.class).putExtra("filename", png.getPath())
                .putExtra("imagewidth", 100).putExtra("imageheight", 100);
        Imagecut a = Robolectric.buildActivity(Imagecut.class, i).setup().get();
        // 600 ms lets the crop screen's delayed loading run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        a.findViewById(R.id.button1).performClick();
        // The first OK returns result code 10.
        assertEquals(10, shadowOf(a).getResultCode());
        View root = a.getWindow().getDecorView();
        // Drawing the whole window after OK checks that the screen still draws while it is
        // finishing.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        a.findViewById(R.id.button1).performClick();
        // A second OK must write `imagecuttmp.jpg` into `AppSettings.cacheDir` again.
        assertTrue(new File(AppSettings.cacheDir, "imagecuttmp.jpg").exists());
    }

    private Lockpassword startPad(int dotype) {
        // `dotype` 1 opens the pad to verify the stored password and 2 to set a new one.
        Intent i = new Intent(app, Lockpassword.class).putExtra("dotype", dotype);
        return Robolectric.buildActivity(Lockpassword.class, i).setup().get();
    }

    private static void enter(Lockpassword a, int... keys) {
        for (int k : keys) {
            GridView g = a.keypadGrid;
            // Keypad positions are tapped, not digits: positions 0, 1 and 2 enter "123", and
            // position 11 deletes the last digit.
            g.performItemClick(null, k, k);
        }
        // 900 ms of looper time runs whatever the pad posts after a full entry, such as the move
        // to the second entry or the finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
    }

    // Job 4: set, verify (result 22), change and clear the 3-digit password of setting 46.
    @Test
    public void lockpasswordSetVerifyChange() {
        Lockpassword a = startPad(2);
        // The first entry moves the title to `passwordtwo`, asking for it again.
        enter(a, 0, 1, 2);
        assertEquals(a.getString(R.string.passwordtwo), a.titleText.getText().toString());
        // "124" does not match "123", so the pad shows `configpassworderr` and starts over with a
        // first entry.
        enter(a, 0, 1, 3);  // mismatch: back to the first entry
        assertEquals(a.getString(R.string.configpassworderr), a.markText.getText().toString());
        // Keys 1, 2, delete, 2, 3 leave "123" as the first entry.
        enter(a, 0, 1, 11, 1, 2);  // the second digit deleted and typed again
        assertEquals(a.getString(R.string.passwordtwo), a.titleText.getText().toString());
        // The matching second entry stores "123" in setting 46 and closes the pad.
        enter(a, 0, 1, 2);
        assertEquals("123", SettingsStore.getSetting(46));
        assertTrue(a.isFinishing());

        Lockpassword v = startPad(1);
        assertEquals(v.getString(R.string.needpassword), v.titleText.getText().toString());
        // A wrong entry in verify mode shows `passworderror` and keeps the pad open; the right one
        // returns 22 and finishes.
        enter(v, 3, 4, 5);
        assertEquals(v.getString(R.string.passworderror), v.markText.getText().toString());
        assertFalse(v.isFinishing());
        enter(v, 0, 1, 2);
        assertEquals(22, shadowOf(v).getResultCode());
        assertTrue(v.isFinishing());

        Lockpassword c = startPad(2);
        // After one entry in set mode with "123" stored, `cancelPasswordButton` is shown; clicking
        // it stores an empty password.
        enter(c, 0, 1, 2);
        assertEquals(View.VISIBLE, c.cancelPasswordButton.getVisibility());
        c.cancelPasswordButton.performClick();
        assertEquals("", SettingsStore.getSetting(46));
    }

    // Job 4: in landscape at a larger font the keypad scrolls, and its last row takes recycled cells.
    @Test
    public void lockpasswordGridScrolls() {
        RuntimeEnvironment.setQualifiers("+land");
        // Landscape with fonts at 1.3 times makes the keypad taller than the screen, so it has to
        // scroll.
        RuntimeEnvironment.setFontScale(1.3f);
        Lockpassword a = startPad(2);
        GridView g = a.keypadGrid;
        // Scrolling 1000 pixels reaches the bottom, so the last visible position is 11, the delete
        // key.
        g.scrollListBy(1000);
        idle();
        assertEquals(11, g.getLastVisiblePosition());
        View delete = g.getChildAt(g.getChildCount() - 1);
        // The cell for position 11 is drawn into a recycled view, so its label must match
        // `keys[11]` and not the cell it was reused from.
        assertEquals(a.keys[11], ((TextView) delete.findViewById(R.id.textView1)).getText().toString());
    }

    // Job 5: Locksel returns 1 (lock), 2 (unlock when locked), 3 (password).
    @Test
    public void lockselChoices() {
        Locksel a = Robolectric.buildActivity(Locksel.class).setup().get();
        // With nothing locked the main button returns 1.
        a.findViewById(R.id.lockselbtn).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        // With setting 45 at "1" and a password in 46, a new `Locksel` labels its buttons
        // `unlocktext` and `changepassword`, returning 2 and 3.
        SettingsStore.setSetting("1", 45);
        SettingsStore.setSetting("123", 46);
        Locksel b = Robolectric.buildActivity(Locksel.class).setup().get();
        TextView lock = b.findViewById(R.id.lockselbtn);
        assertEquals(b.getString(R.string.unlocktext), lock.getText().toString());
        assertEquals(b.getString(R.string.changepassword), ((TextView) b.findViewById(R.id.lockselbtn1)).getText().toString());
        lock.performClick();
        assertEquals(2, shadowOf(b).getResultCode());
        Locksel c = Robolectric.buildActivity(Locksel.class).setup().get();
        c.findViewById(R.id.lockselbtn1).performClick();
        assertEquals(3, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
    }

    private void addInfo(int type, String title, String txt) {
        // Opens the shared database and makes sure the table exists before inserting, so the test
        // does not depend on `Information` having run first.
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL("create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)");
        // Each row is stored with `readyet` 1, so the list's marking of shown rows can be checked
        // through that column.
        DbHelper.db.execSQL("insert into information(infotype,title,time,txt,readyet) values(?,?,?,?,1)",
                new Object[]{type, title, "2024-05-01 08:30", txt});
    }

    private int infoRows(String where) {
        // `where` is appended to the query unchanged; an empty string counts all rows.
        Cursor c = DbHelper.db.rawQuery("select ID from information " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    // Job 6: newest first, paged, marked read; delete one, clear all.
    @Test
    public void informationListDeleteClear() {
        // 55 rows of type 5 and then one of type 1 give 56 rows, with the type 1 row the newest.
        for (int i = 1; i <= 55; i++) addInfo(5, "t" + i, "x" + i);
        addInfo(1, "", "13800000000");
        Information a = Robolectric.buildActivity(Information.class).setup().get();
        // The first page holds 50 items, newest first, yet no row keeps `readyet` 1 after opening.
        assertEquals(50, a.items.size());
        assertEquals(1, a.items.get(0).type);  // newest first
        assertEquals(0, infoRows("where readyet=1"));
        View row = a.adapter.getView(0, null, a.listView);
        // Type 1 rows take the `AutoRejectcall` title in place of their own empty title, and show
        // `counttext`.
        assertEquals(a.getString(R.string.AutoRejectcall), ((TextView) row.findViewById(R.id.titletext)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.counttext).getVisibility());
        // Loading again appends the remaining 6 items, so 56 in all, with the oldest row "t1" at
        // index 55.
        a.loadItems();  // the next page
        assertEquals(56, a.items.size());
        assertEquals("t1", a.items.get(55).title);

        // The delete button of row 0 removes that row from both the table and the list, leaving
        // 55.
        row.findViewById(R.id.delbtn).performClick();
        assertEquals(55, infoRows(""));
        assertEquals(55, a.items.size());
        // Clearing empties the table, shows `emptyText` and hides the clear button.
        a.clearButton.performClick();
        assertEquals(0, infoRows(""));
        assertEquals(View.VISIBLE, a.emptyText.getVisibility());
        assertEquals(View.GONE, a.clearButton.getVisibility());
    }

    // Job 7: the reason box shows its text and closes on a tap or after 10 s.
    @Test
    public void tishiboxShowsAndCloses() {
        Intent i = new Intent(app, Tishibox.class).putExtra("tishitext", "abc");
        Tishibox a = Robolectric.buildActivity(Tishibox.class, i).setup().get();
        assertEquals("abc", ((TextView) a.findViewById(R.id.messagetxt)).getText().toString());
        // At 9 s the box is still open; one more second reaches the 10 s close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        // A second box with the same intent checks the tap path: the close button finishes it at
        // once.
        Tishibox b = Robolectric.buildActivity(Tishibox.class, i).setup().get();
        b.findViewById(R.id.closebtn).performClick();
        assertTrue(b.isFinishing());
    }

    // Job 8: Fontsize writes 24 and 32 and returns returnvalue once changed.
    @Test
    public void fontsizeChanges() {
        // `returnvalue` 13 is the code `Fontsize` must return once anything changes.
        Intent i = new Intent(app, Fontsize.class).putExtra("returnvalue", 13);
        Fontsize a = Robolectric.buildActivity(Fontsize.class, i).setup().get();
        // `fontsize20` starts checked from the first-run value "20" of setting 24.
        assertTrue(((RadioButton) a.findViewById(R.id.fontsize20)).isChecked());
        a.findViewById(R.id.fontsize24).performClick();
        assertEquals("24", SettingsStore.getSetting(24));
        // `hour12Box` writes "1" to setting 32, and any change sets `AppSettings.desktopChanged`.
        a.hour12Box.performClick();
        assertEquals("1", SettingsStore.getSetting(32));
        assertEquals(13, shadowOf(a).getResultCode());
        assertTrue(AppSettings.desktopChanged);
    }

    // Job 8: Baoshisetup switches the chime (12) and its hours (13).
    @Test
    public void baoshisetupHours() {
        Baoshisetup a = Robolectric.buildActivity(Baoshisetup.class).setup().get();
        GridLayout grid = a.hourGrid;
        // One check box per hour, with hour 6 checked at start.
        assertEquals(24, grid.getChildCount());
        assertTrue(((CheckBox) grid.getChildAt(6)).isChecked());
        // Hour 23 is set by its click and hour 6 cleared, giving "0" for hours 0 to 6 and "1" for
        // hours 7 to 23.
        grid.getChildAt(23).performClick();
        grid.getChildAt(6).performClick();
        assertEquals("000000011111111111111111", SettingsStore.getSetting(13));
        // Switching off writes "0" to setting 12 and hides the hours; switching on writes "1"
        // back.
        a.onOffBox.performClick();
        assertEquals("0", SettingsStore.getSetting(12));
        assertEquals(View.GONE, grid.getVisibility());
        a.onOffBox.performClick();
        assertEquals("1", SettingsStore.getSetting(12));
        assertEquals("3", SettingsStore.getSetting(47));  // the chime no longer turns itself off
    }

    // Job 8: Share shows the download address and sends it with ACTION_SEND.
    @Test
    public void shareSendsAddress() {
        Share a = Robolectric.buildActivity(Share.class).setup().get();
        // The address text and the shared text both end with the `app_url` string.
        String url = a.getString(R.string.app_url);
        assertTrue(((TextView) a.findViewById(R.id.addresstext)).getText().toString().endsWith(url));
        a.findViewById(R.id.sharebtn).performClick();
        // The share button starts a chooser, whose `EXTRA_INTENT` holds the `ACTION_SEND` with the
        // address as `EXTRA_TEXT`.
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
    }

    // Job 8: Setexplain_launcherl shows the step asked for.
    @Test
    public void setexplainShowsStep() {
        Intent i = new Intent(app, Setexplain_launcherl.class).putExtra("step", 2);
        Setexplain_launcherl a = Robolectric.buildActivity(Setexplain_launcherl.class, i).setup().get();
        // The `step` extra chooses the text, so 2 shows `launcherstep2`.
        assertEquals(a.getString(R.string.launcherstep2), ((TextView) a.findViewById(R.id.steptext)).getText().toString());
        a.findViewById(R.id.closebtn).performClick();
        assertTrue(a.isFinishing());
    }
}
