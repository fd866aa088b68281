/*
 * Robolectric tests that drive the desktop-editing list, the tile sorter, the calculator and the
 * magnifier through their real activities, checking effects in the shared SQLite table
 * programlist, in SettingsStore and in static flags. setUp points DbHelper's static handle and
 * path at this test's files directory, and tearDown puts back the statics some tests change.
 * Helpers register fake launchable packages in the shadow PackageManager, read one table row as
 * comma-joined text, click a row view built by a ListView adapter, and advance the main looper so
 * posted or delayed work runs. Results between screens are simulated with receiveResult and the
 * next started intent.
 */
package com.example.oldmanphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import app.calculator.AppSettings;
import app.calculator.CalcFragment;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.PhoneUtil;
import app.camera.CameraController;
import app.io.SettingsStore;
import view.ViewfinderView;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Schema the helpers create before querying; "if not exists" lets it run before or after the
     * app has made the table, so row and putTile never drop rows the app has written.
     */
    static final String CREATE = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer,numsNew integer)";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Nulling the static handle and pointing dbPath at this application's files directory
        // keeps one test's database from being used by the next.
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        // Both flags are static and outlive a test; programListTicksAnAppOntoTheDesktop asserts
        // desktopChanged turns true, which only proves something if it starts false here.
        AppSettings.desktopChanged = false;
        AppSettings.taskRunning = false;
    }

    @After
    public void tearDown() {
        // Statics outlive a test: leave them as a fresh start has them
        PhoneUtil.permissionState = -1;
        // Set by programListShowsContactTilesTicked; cleared so later tests don't see that test's
        // activity.
        ContactHelper.activity = null;
        // Changed by menushowChoosesTheMagnifierSkin, which also checks a new magnifier reads it
        // back.
        ViewfinderView.skinId = 0;
    }

    /** Installs a launchable app through ShadowPackageManager. */
    void install(String pkg, CharSequence label) {
        // Registers the package, then a "<pkg>.Main" activity with a MAIN filter in the LAUNCHER
        // and DEFAULT categories, so a launcher query finds it. The label goes on both the
        // application and the activity, and may be a styled CharSequence rather than a String.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes sure the database is open and the table exists, runs sql and returns the first row's
     * columns joined by commas, or null when nothing matches. Example: a row with sort 2, fixed 1,
     * canhide 1, checked 0 gives "2,1,1,0"; a SQL NULL column is appended as the text "null".
     */
    static String row(String sql) {
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL(CREATE);
        Cursor c = DbHelper.db.rawQuery(sql, null);
        String text = null;
        if (c.moveToFirst()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
            text = b.toString();
        }
        c.close();
        return text;
    }

    /**
     * Advances the main looper clock by ms, running every message due in that span; ms 0 runs only
     * what is already due, such as a pending fragment transaction.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Takes pairs of package and label; an odd count throws on the missing label.
     */
    ProgramList openProgramList(String... apps) {
        for (int i = 0; i < apps.length; i += 2) install(apps[i], apps[i + 1]);
        // Setting 53 set to "1" and the permission granted skip the notice and request checked in
        // programListAsksAboutTheAppListFirst, so the list loads at once.
        SettingsStore.setSetting("1", 53);
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES);
        ProgramList list = Robolectric.buildActivity(ProgramList.class).setup().get();
        // Lets the load posted by the activity finish before tests read items.
        idle(20);
        return list;
    }

    static int indexOf(ProgramList list, String pkg) {
        // Linear search by packageName; -1 means the package is not in the current, possibly
        // filtered, list.
        for (int i = 0; i < list.items.size(); i++) if (list.items.get(i).packageName.equals(pkg)) return i;
        return -1;
    }

    static View rowView(ListView listView, int position) {
        // Builds a fresh row view for the position instead of reading the one on screen, so clicks
        // go through the listeners the adapter binds for that position's current state.
        return listView.getAdapter().getView(position, null, listView);
    }

    // Job 1: the installed apps (one with a styled label) and the calculator tile are listed; ticking adds, unticking removes
    @Test
    public void programListTicksAnAppOntoTheDesktop() {
        SpannableString styled = new SpannableString("Radio");
        // Bold span over all five characters: the label is a Spannable, not a String, and must
        // still be listed.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        install("com.demo.radio", styled);
        ProgramList list = openProgramList("com.demo.notes", "Notes");
        // Opening the list seeds the calculator tile jisuan as sort 2, fixed 1, canhide 1, checked
        // 0.
        assertEquals("2,1,1,0", row("select sort,fixed,canhide,checked from programlist where packageName='jisuan'"));
        int i = indexOf(list, "com.demo.notes");
        assertTrue(i >= 0 && indexOf(list, "jisuan") >= 0 && indexOf(list, "com.demo.radio") >= 0);
        assertEquals("1", SettingsStore.getSetting(16));
        ListView listView = list.findViewById(R.id.listView1);
        TextView box = rowView(listView, i).findViewById(R.id.appname);
        assertEquals("Notes", box.getText().toString());

        // First click ticks: a row appears with fixed 0, checked 0, canhide 1, sort 0.
        box.performClick();
        assertEquals("0,0,1,0", row("select fixed,checked,canhide,sort from programlist where packageName='com.demo.notes'"));
        assertTrue(AppSettings.desktopChanged);
        // A new row view reflects the ticked state, so this second click unticks and the row is
        // deleted.
        rowView(listView, i).findViewById(R.id.appname).performClick();
        assertNull(row("select * from programlist where packageName='com.demo.notes'"));
    }

    /** One contact phone row: _id 7 is Wang. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers any query with a cursor shaped by the caller's projection. Only a first
         * selection argument "7" adds the one row, whose four values need a four-column projection
         * or addRow throws; any other id gives an empty cursor, which the test reads as a contact
         * that is gone.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (args[0].equals("7")) c.addRow(new Object[]{null, "Wang", "13800000000", "3"});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // Job 1: a contact tile on the desktop is listed ticked; one whose contact is gone is dropped
    @Test
    public void programListShowsContactTilesTicked() {
        // Registered under the contacts authority so the app's contact lookups reach the provider
        // above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneUtil.permissionState = -1;
        ContactHelper.activity = Robolectric.buildActivity(android.app.Activity.class).get(); // the desktop, in the app
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL(CREATE);
        // Two contact tiles whose versionCode holds the contact id: 7 resolves to Wang, 8 resolves
        // to nothing.
        DbHelper.db.execSQL("insert into programlist (packageName,versionCode,appName,fixed,checked,canhide,sort) values ('istelnumber',7,'姓名',0,0,1,9),('istelnumber',8,'姓名',0,0,1,8)");
        ProgramList list = openProgramList();
        // The app replaces the stored name with the one the provider returns.
        assertEquals("Wang", list.items.get(0).appName);
        assertTrue(list.items.get(0).checked);
        // Contact 8 found no row in the provider, so its tile row was deleted while the list
        // loaded.
        assertNull(row("select * from programlist where versionCode=8"));
        rowView((ListView) list.findViewById(R.id.listView1), 0).findViewById(R.id.appname).performClick();
        assertNull(row("select * from programlist where versionCode=7"));
    }

    // Job 1: search keeps only matching names; select all then clear all
    @Test
    public void programListSearchesSelectsAllAndClearsAll() {
        ProgramList list = openProgramList("com.demo.notes", "Notes", "com.demo.clock", "Clock");
        // Only Clock matches; the built-in tile is filtered out too, leaving one item.
        list.searchText.setText("clo");
        list.findViewById(R.id.searchbtn).performClick();
        idle(20);
        assertEquals(1, list.items.size());
        assertEquals("com.demo.clock", list.items.get(0).packageName);
        // Emptying the text brings back the full list after the looper runs, with no search click.
        list.searchText.setText("");
        idle(20);
        assertTrue(indexOf(list, "com.demo.notes") >= 0);

        // button1 ticks everything: notes gets a row with fixed 0 and jisuan is marked checked;
        // button2 unticks all, deleting app rows and keeping the fixed jisuan row with checked 0.
        list.findViewById(R.id.button1).performClick();
        assertEquals("0", row("select fixed from programlist where packageName='com.demo.notes'"));
        assertEquals("1", row("select checked from programlist where packageName='jisuan'"));
        list.findViewById(R.id.button2).performClick();
        assertNull(row("select * from programlist where packageName='com.demo.clock'"));
        assertEquals("0", row("select checked from programlist where packageName='jisuan'"));
    }

    // Job 1: without setting 53 the QUERY_ALL_PACKAGES notice comes first; its OK stores 53
    @Test
    public void programListAsksAboutTheAppListFirst() {
        // Setting 53 is not set in this test, so setup starts the notice instead of loading the
        // list.
        ActivityController<ProgramList> controller = Robolectric.buildActivity(ProgramList.class).setup();
        Intent notice = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Messagebox.class.getName(), notice.getComponent().getClassName());
        // The notice carries the result code it will answer with; feeding 5 back plays its OK.
        assertEquals(5, notice.getIntExtra("resultCode", 0));
        shadowOf(controller.get()).receiveResult(notice, 5, new Intent());
        assertEquals("1", SettingsStore.getSetting(53));
        // Not granted yet: the permission is asked for
        assertEquals(Manifest.permission.QUERY_ALL_PACKAGES,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Inserts a fixed, checked, hideable tile with the given sort, storing the jisuan drawable id
     * as text in appIconfile; values are bound as arguments, not spliced into the SQL.
     */
    void putTile(String pkg, int sort) {
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL(CREATE);
        DbHelper.db.execSQL("insert into programlist (packageName,appName,appIconfile,sort,fixed,canhide,checked) values (?,?,?,?,'1','1','1')",
                new Object[]{pkg, pkg, String.valueOf(R.drawable.jisuan), sort});
    }

    // Job 2: from ProgramList's sort button, move a tile down and save the order
    @Test
    public void programSortMovesAndSaves() {
        // Higher sort lists first: Magnifying (5) above jisuan (4).
        putTile("Magnifying", 5);
        putTile("jisuan", 4);
        ProgramList list = openProgramList();
        list.findViewById(R.id.sortbtn).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Program_sort sort = Robolectric.buildActivity(Program_sort.class, intent).setup().get();
        ListView listView = sort.findViewById(R.id.listView1);
        View first = rowView(listView, 0);
        // The top row has no up button, and the index text counts from 1.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.upbtn).getVisibility());
        assertEquals("1", ((TextView) first.findViewById(R.id.indextext)).getText().toString());

        // Moving the top row down swaps the two; save is only enabled once the order has changed.
        first.findViewById(R.id.downbtn).performClick();
        assertEquals("jisuan", sort.items.get(0).packageName);
        assertTrue(sort.saveButton.isEnabled());
        sort.saveButton.performClick();
        // Saving rewrites sort counting down from the item count: with two items the top gets 2
        // and the next 1.
        assertEquals("2", row("select sort from programlist where packageName='jisuan'"));
        assertEquals("1", row("select sort from programlist where packageName='Magnifying'"));
        // Result 1 tells the starting screen the order was saved.
        assertEquals(1, shadowOf(sort).getResultCode());
        assertTrue(sort.isFinishing());
    }

    // Job 2: unsaved changes ask first; "don't save" leaves the order as it was
    @Test
    public void programSortAsksBeforeLeavingUnsaved() {
        putTile("Magnifying", 5);
        putTile("jisuan", 4);
        // Started directly, without ProgramList, which the sorter allows.
        Program_sort sort = Robolectric.buildActivity(Program_sort.class).setup().get();
        // Row 1 up makes the same swap as row 0 down, leaving an unsaved change.
        rowView((ListView) sort.findViewById(R.id.listView1), 1).findViewById(R.id.upbtn).performClick();
        // Back with an unsaved change starts a Messagebox and keeps the sorter open.
        sort.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(sort.isFinishing());
        Intent ask = shadowOf(sort).getNextStartedActivity();
        assertEquals(Messagebox.class.getName(), ask.getComponent().getClassName());
        // 20001 is the answer this test treats as "don't save": the sorter finishes and the stored
        // sort stays 5.
        shadowOf(sort).receiveResult(ask, 20001, null);
        assertTrue(sort.isFinishing());
        assertEquals("5", row("select sort from programlist where packageName='Magnifying'"));
    }

    static void press(View page, int... ids) {
        // Clicks each id in order within the page, as a run of key presses.
        for (int id : ids) page.findViewById(id).performClick();
    }

    // Job 3: the money tab shows two decimals, the number tab the plain result; Back warns first
    @Test
    public void calculatorTabsComputeInTheirMode() {
        JisuanmainActivity a = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
        assertEquals("money", a.moneyFragment.mode);
        assertTrue(a.moneyFragment.isAdded());
        View money = a.moneyFragment.getView();
        // 12.5 × 2 = 25, shown in money mode with two decimals as "25.00".
        press(money, R.id.calc_1, R.id.calc_2, R.id.calc_point, R.id.calc_5, R.id.calc_mul, R.id.calc_2, R.id.calc_equal);
        assertEquals("25.00", a.moneyFragment.display.getText().toString());

        a.findViewById(R.id.news_layout).performClick();
        // Runs the pending fragment transaction that shows the number tab and hides the money one.
        idle(0);
        assertEquals("number", a.numberFragment.mode);
        assertTrue(a.moneyFragment.isHidden());
        View number = a.numberFragment.getView();
        // 7 ÷ 2 − 1 = 2.5, shown without padding decimals in number mode.
        press(number, R.id.calc_7, R.id.calc_div, R.id.calc_2, R.id.calc_sub, R.id.calc_1, R.id.calc_equal);
        assertEquals("2.5", a.numberFragment.display.getText().toString());
        a.findViewById(R.id.detection_layout).performClick();
        idle(0);
        assertEquals("price", a.priceFragment.mode);
        // Back on money; the hidden fragment kept its display, so "25.00" is still there.
        a.findViewById(R.id.xuexi_layout).performClick();
        idle(0);
        assertFalse(a.moneyFragment.isHidden());
        assertEquals("25.00", a.moneyFragment.display.getText().toString());

        // The first Back is consumed and shows the hint; 3000 ms later it is gone again.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, a.exitHint.getVisibility());
        idle(3000);
        assertEquals(View.GONE, a.exitHint.getVisibility());
    }

    // Job 3: after a rotation the restored pages are used again, each in its mode, with none added on top
    @Test
    public void calculatorKeepsItsPagesWhenRecreated() {
        // The price tab is created before recreate, so the restored fragments are money and price.
        ActivityController<JisuanmainActivity> controller = Robolectric.buildActivity(JisuanmainActivity.class).setup();
        controller.get().findViewById(R.id.detection_layout).performClick();
        idle(0);
        JisuanmainActivity a = controller.recreate().get();
        idle(0);
        press(a.moneyFragment.getView(), R.id.calc_7, R.id.calc_div, R.id.calc_2, R.id.calc_equal);
        // 7 ÷ 2 = 3.5 shows as "3.50", proving the restored money page still runs in money mode.
        assertEquals("3.50", a.moneyFragment.display.getText().toString());
        a.findViewById(R.id.detection_layout).performClick();
        idle(0);
        // Opening price again reuses the restored fragment: two in total, none added on top.
        assertEquals(2, a.getSupportFragmentManager().getFragments().size());
        assertEquals("price", a.priceFragment.mode);
    }

    // Job 3: delete, clear and division by zero
    @Test
    public void calculatorDeletesClearsAndRefusesZeroDivisor() {
        JisuanmainActivity a = Robolectric.buildActivity(JisuanmainActivity.class).setup().get();
        CalcFragment page = a.moneyFragment;
        View v = page.getView();
        // 9, 8, delete leaves 9; 9 ÷ 0 gives the zero-divisor message instead of a number.
        press(v, R.id.calc_9, R.id.calc_8, R.id.calc_del, R.id.calc_div, R.id.calc_0, R.id.calc_equal);
        assertEquals("不能除以0", page.display.getText().toString());
        // Clear drops the pending 4 +, so only 3 = is computed: "3.00".
        press(v, R.id.calc_4, R.id.calc_add, R.id.calc_clear, R.id.calc_3, R.id.calc_equal);
        assertEquals("3.00", page.display.getText().toString());
    }

    Magnifying openMagnifier(Intent intent) {
        // The camera is opened once by hand to give its parameters the flash modes "off" and
        // "torch", then released so the activity can open it itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "torch");
        camera.release();
        ActivityController<Magnifying> controller = Robolectric.buildActivity(Magnifying.class, intent).setup();
        Magnifying m = controller.get();
        // The SurfaceHolder callback is called directly, as when the preview surface appears, so
        // the camera opens and the preview starts.
        m.surfaceCreated(m.previewView.getHolder());
        return m;
    }

    // Job 4: from Selphoto's camera request: preview, light, freeze, a photo handed back as 20000
    @Test
    public void magnifierPreviewsLightsFreezesAndReturnsAPhoto() {
        Magnifying m = openMagnifier(new Intent(app, Magnifying.class).putExtra("is_CAPTURE_CAMEIA", true));
        Camera camera = m.cameraController.camera;
        assertTrue(shadowOf(camera).isPreviewing());
        press(m.getWindow().getDecorView(), R.id.lightbtn);
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals("关灯", m.lightButton.getText().toString());
        press(m.getWindow().getDecorView(), R.id.pausebtn);
        assertFalse(m.cameraController.previewing);
        android.graphics.Point size = m.cameraController.previewConfigurator.cameraResolution;
        // A YUV 4:2:0 frame needs width × height × 3 / 2 bytes; a buffer of that size for the
        // chosen preview resolution is handed to the callback as the frozen frame.
        shadowOf(camera).invokePreviewCallback(new byte[size.x * size.y * 3 / 2]);
        assertEquals(View.VISIBLE, m.photoView.getVisibility());
        press(m.getWindow().getDecorView(), R.id.pausebtn);
        assertEquals(View.GONE, m.photoView.getVisibility());
        assertTrue(m.cameraController.previewing);

        // A 40 × 30 bitmap compressed to JPEG at quality 90 stands in for the camera's picture
        // data.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The photo goes to the gallery through MediaStore: its first insert gets id 1
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
        m.cameraController.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
        // A picture taken in capture mode is saved, handed back with result 20000 and the content
        // URI in "filename", and the activity finishes.
        assertEquals(20000, shadowOf(m).getResultCode());
        assertEquals("content://media/external/images/media/1", shadowOf(m).getResultIntent().getStringExtra("filename"));
        assertTrue(saved.size() > 0);
        assertTrue(m.isFinishing());
    }

    // Job 4: the camera is released on pause and the preview runs again on resume
    @Test
    public void magnifierReleasesOnPauseAndPreviewsAgainOnResume() {
        Intent intent = new Intent(app, Magnifying.class);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<Magnifying> controller = Robolectric.buildActivity(Magnifying.class, intent).setup();
        Magnifying m = controller.get();
        m.surfaceCreated(m.previewView.getHolder());
        Camera first = m.cameraController.camera;
        // Pausing releases the camera and clears the field; resuming opens a new one and previews
        // again.
        controller.pause();
        assertNull(m.cameraController.camera);
        assertTrue(shadowOf(first).isReleased());
        controller.resume();
        assertTrue(shadowOf(m.cameraController.camera).isPreviewing());
        // The inquiry button starts Inquiry.
        press(m.getWindow().getDecorView(), R.id.inquirybtn);
        assertEquals(Inquiry.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 4: without the camera permission it is asked for; a refusal closes the magnifier
    @Test
    public void magnifierAsksForTheCameraAndLeavesOnRefusal() {
        Magnifying m = Robolectric.buildActivity(Magnifying.class).setup().get();
        m.surfaceCreated(m.previewView.getHolder());
        // CAMERA was never granted, so no camera is opened and the permission is requested
        // instead.
        assertNull(m.cameraController.camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denial finishes the magnifier.
        m.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(m.isFinishing());
    }

    // Job 5: the magnifier opens Menushow; a skin is saved in setting 4 and ViewfinderView.skinId
    @Test
    public void menushowChoosesTheMagnifierSkin() {
        Magnifying m = openMagnifier(new Intent(app, Magnifying.class));
        press(m.getWindow().getDecorView(), R.id.menubtn);
        Intent intent = shadowOf(m).getNextStartedActivity();
        Menushow menu = Robolectric.buildActivity(Menushow.class, intent).setup().get();
        // button2 stores skin 2 in both setting 4 and ViewfinderView.skinId, returns 1 and
        // finishes.
        menu.findViewById(R.id.button2).performClick();
        assertEquals(2, ViewfinderView.skinId);
        assertEquals("2", SettingsStore.getSetting(4));
        assertEquals(1, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
        ViewfinderView.skinId = 0; // read back from setting 4 by the next magnifier
        // A new magnifier reads setting 4 at setup and restores skinId to 2.
        Robolectric.buildActivity(Magnifying.class).setup();
        assertEquals(2, ViewfinderView.skinId);
    }
}
