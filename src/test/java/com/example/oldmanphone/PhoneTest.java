/*
 * Robolectric tests drive Mainphone, its dial pad, contacts and call-record fragments, and the
 * screens they open (BookAdd, Selphoto, Imagecut, Blacklist, callblacktishi, Telselect,
 * Configsound, Record) against two FakeProvider instances registered under the contacts and
 * call-log authorities. setUp puts the static fields of the app classes back to fixed values,
 * because they outlive a single test, then registers the providers and grants every permission.
 * Each test starts its activity through start, which hands the activity to ContactHelper between
 * create and start. It then clicks views and advances the paused main looper with idle. Outcomes
 * are read from the provider databases, DbHelper's database, SettingsStore and the intents the
 * activity fired, and tearDown closes both in-memory databases.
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
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.calculator.AppSettings;
import app.calculator.AudioController;
import app.calculator.CallRecordFragment;
import app.calculator.ContactFragment;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.PhoneDialFragment;
import app.calculator.PhoneUtil;
import app.calculator.SpeechHelper;
import app.io.SettingsStore;

/** The phone area (issue 5): Mainphone and every screen reached from it, on a fake address book and call log. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /** Address book and call log in one in-memory SQLite database, one instance per authority. */
    public static class FakeProvider extends ContentProvider {
        /**
         * The in-memory database behind all four tables; tests also read and write it directly
         * through addContact, addCall, one and raw SQL, bypassing the resolver.
         */
        SQLiteDatabase db;
        /**
         * Cursor returned by the most recent query, kept so a test can check afterwards that the
         * caller closed it.
         */
        Cursor last;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that disappears on close, so every provider
            // built in setUp starts empty.
            db = SQLiteDatabase.create(null);
            // Phone, name, photo and group-membership rows all share this one table and are told
            // apart only by mimetype; data15 is the blob column.
            db.execSQL("create table data(_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text,"
                    + " display_name text, data1 text, data2 text, data3 text, data15 blob, photo_id text, sort_key text)");
            db.execSQL("create table groups(_id integer primary key, title text)");
            db.execSQL("create table raw_contacts(_id integer primary key)");
            db.execSQL("create table calls(_id integer primary key, number text, name text, type integer, date integer, duration integer, new integer)");
            return true;
        }

        static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(table(uri));
            // A second segment of phones restricts the query to phone rows, so names, photos and
            // memberships stored in the same table never show up in a phone listing.
            if (uri.getPathSegments().size() > 1 && uri.getPathSegments().get(1).equals("phones")) {
                qb.appendWhere("mimetype='vnd.android.cursor.item/phone_v2'");
            }
            // The builder ANDs the appended mimetype condition with the caller's selection; there
            // is no grouping, and the cursor is saved in last before being returned.
            return last = qb.query(db, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the request URI, so an insert on .../raw_contacts that
            // creates row 7 returns .../raw_contacts/7; if SQLite fails it returns -1 and the URI
            // ends in /-1.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Any id after the table segment is ignored; only the selection decides which rows
            // change, and a null selection updates the whole table.
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // As with update, a null selection empties the whole table; the count of deleted rows
            // is returned.
            return db.delete(table(uri), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported; every caller of getType gets null.
            return null;
        }

        /**
         * Creates a raw contact, then one phone row whose contact_id equals the raw id, using the
         * name as both display name and sort key; the data row id is returned, which is what the
         * tests pass around as the contact's _id.
         */
        long addContact(String name, String number) {
            // The empty ContentValues can only be inserted because of the "_id" null-column hack,
            // which inserts NULL into the integer primary key so SQLite assigns the next id.
            long raw = db.insert("raw_contacts", "_id", new ContentValues());
            ContentValues v = new ContentValues();
            v.put("raw_contact_id", raw);
            v.put("contact_id", raw);
            v.put("mimetype", "vnd.android.cursor.item/phone_v2");
            v.put("display_name", name);
            v.put("data1", number);
            v.put("photo_id", "0");
            v.put("sort_key", name);
            return db.insert("data", null, v);
        }

        /**
         * Each call row is stored as new=1 and dated a fixed base plus its duration, so a longer
         * call always gets a later date: durations 125 and 0 give dates 125 ms apart.
         */
        void addCall(String number, String name, int type, long duration) {
            ContentValues v = new ContentValues();
            v.put("number", number);
            v.put("name", name);
            v.put("type", type);
            v.put("date", 1700000000000L + duration);
            v.put("duration", duration);
            v.put("new", 1);
            db.insert("calls", null, v);
        }

        /**
         * Returns the first column of the first row as text, or null when there is no row; SQLite
         * converts numbers, so a count comes back as "0" or "1", which is why the asserts compare
         * strings.
         */
        String one(String sql) {
            Cursor c = db.rawQuery(sql, null);
            String s = c.moveToFirst() ? c.getString(0) : null;
            c.close();
            return s;
        }
    }

    /**
     * Application under test; its files and cache directories hold DbHelper's database and the
     * photo files.
     */
    Application app;
    /**
     * Provider registered under com.android.contacts; a fresh one is built in every setUp.
     */
    FakeProvider book;
    /**
     * Provider registered under call_log, holding only the calls table in practice.
     */
    FakeProvider log;

    @Before
    public void setUp() {
        // Read from RuntimeEnvironment so permissions and resources apply to the same application
        // instance the activities run in.
        app = RuntimeEnvironment.getApplication();
        // With db cleared and dbPath on this application's files directory, the next DbHelper
        // ensureOpen assigns DbHelper.db again, as the tests that create tables by hand rely on.
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        // The fragments, helpers and settings keep these values in static fields, which last from
        // one test to the next, so each is put back to one fixed value before every test.
        ContactFragment.headerCount = 0;
        ContactFragment.selectedPosition = -1;
        ContactFragment.deletePosition = -1;
        CallRecordFragment.selectedPosition = 0;
        CallRecordFragment.deleteTag = "-1";
        PhoneDialFragment.savedHeight = -1;
        PhoneDialFragment.expanded = false;
        SpeechHelper.tts = null;
        PhoneUtil.permissionState = -1;
        AppSettings.taskRunning = false;
        AppSettings.speechAvailable = false;
        book = Robolectric.buildContentProvider(FakeProvider.class).create("com.android.contacts").get();
        log = Robolectric.buildContentProvider(FakeProvider.class).create("call_log").get();
        // All permissions are granted up front; the tests that need a refusal deny CALL_PHONE
        // themselves and grant it back when they need it again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Closing the in-memory databases discards every row, so nothing written here reaches the
        // next test.
        book.db.close();
        log.db.close();
    }

    /** Builds the activity with ContactHelper initialised on it, as MainActivity does on the device. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        c.create();
        // ContactHelper gets the activity after create but before start, so code running in
        // onStart and onResume can already use it.
        ContactHelper.init(c.get());
        // postCreate(null) means no saved state; visible attaches the window so clicks and
        // getVisibility behave as on a shown screen.
        c.start().postCreate(null).resume().visible();
        // Twenty milliseconds of fake time runs work the activity posted to the main looper while
        // starting up.
        idle(Duration.ofMillis(20));
        return c.get();
    }

    /**
     * The main looper is paused, so posted and delayed tasks run only here: the clock moves
     * forward by d and every task due in that span runs, for example a one-second search delay or
     * the three-second recording countdown.
     */
    static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /**
     * The requested tab is written to setting 3 before Mainphone starts; the activity may still
     * choose another tab, as mainphoneTabs shows.
     */
    Mainphone phone(int tab) {
        SettingsStore.setSetting(String.valueOf(tab), 3);
        return start(Mainphone.class, new Intent());
    }

    /**
     * Pops the next plain startActivity intent; each call consumes one, and null means nothing
     * else was started.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Same queue behaviour for startActivityForResult, also giving back the request code.
     */
    static IntentForResult nextForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * EditText extends TextView, so this cast reads input fields as well as labels.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String string(int id) {
        return app.getString(id);
    }

    // Job 1: tabs follow settings 20/21, the last tab is kept in 3, a missed-call notification opens tab 2.
    @Test
    public void mainphoneTabs() {
        // With setting 20 at "0", asking for tab 0 gives tab 1 with message_layout gone, and the
        // tab actually shown is written back to setting 3.
        SettingsStore.setSetting("0", 20);
        Mainphone m = phone(0);
        assertEquals(View.GONE, m.findViewById(R.id.message_layout).getVisibility());
        assertEquals(1, m.currentTab);
        assertEquals("1", SettingsStore.getSetting(3));
        assertEquals(Color.parseColor("#FFBF55"), ((TextView) m.findViewById(R.id.contacts_text)).getCurrentTextColor());
        // Switching to the records tab hides the contacts fragment rather than removing it, and
        // stores "2" in setting 3.
        m.findViewById(R.id.news_layout).performClick();
        idle(Duration.ofMillis(20));
        assertEquals("2", SettingsStore.getSetting(3));
        assertTrue(m.callRecordFragment.isVisible());
        assertTrue(m.contactsFragment.isHidden());
        m.findViewById(R.id.returnbtn).performClick();
        assertTrue(m.isFinishing());

        // Setting 21 at "0" as well hides the whole menu and again lands on tab 1 although tab 2
        // was asked for.
        SettingsStore.setSetting("0", 21);
        Mainphone only = phone(2);
        assertEquals(View.GONE, only.findViewById(R.id.menulayout).getVisibility());
        assertEquals(1, only.currentTab);

        // Setting 21 is back at "1" while 20 stays "0"; the notification extra opens tab 2
        // whatever setting 3 holds.
        SettingsStore.setSetting("1", 21);
        log.addCall("13800000000", "Zhang", 1, 60);
        log.addCall("13900000000", null, 3, 0);
        Mainphone missed = start(Mainphone.class, new Intent().putExtra("notification", "1"));
        assertEquals(2, missed.currentTab);
        // Of the two calls only the type 3 row is listed, so a notification start shows the
        // filtered list.
        assertEquals(1, missed.callRecordFragment.records.size());
        // Opening that list clears the new flag on the type 3 call in the provider.
        assertEquals("0", log.one("select new from calls where type=3"));
        // The back key is consumed (true) and finishes the activity.
        assertTrue(missed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(missed.isFinishing());
    }

    // Job 1: opened with other extras, re-created with its tab, then left with a search pending.
    @Test
    public void mainphoneRecreated() {
        // The tel extra is not the notification extra, so the tab comes from setting 3, here 2.
        SettingsStore.setSetting("2", 3);
        // setup runs the whole lifecycle without the ContactHelper.init that start performs.
        ActivityController<Mainphone> c = Robolectric.buildActivity(Mainphone.class, new Intent().putExtra("tel", "1")).setup();
        assertEquals(2, c.get().currentTab);
        // After recreate the fragment manager holds only one fragment and the records fragment is
        // still the visible one, so re-creating does not add a second set of fragments.
        c.recreate();
        Mainphone m = c.get();
        assertEquals(1, m.getSupportFragmentManager().getFragments().size());
        assertTrue(m.callRecordFragment.isVisible());
        // Text is typed and the activity destroyed before the search delay expires; the one-second
        // idle afterwards has no assert and passes only if the delayed search does not throw
        // against the destroyed activity.
        m.callRecordFragment.searchText.setText("Zha");
        c.pause().stop().destroy();
        idle(Duration.ofSeconds(1));
    }

    // Job 2: keys, "C", key sound by phonesound.selindex, contact lookup from three digits, the call key.
    @Test
    public void dialPad() throws Exception {
        // The number is stored with spaces; the lookup below returns it without them.
        book.addContact("Li", "138 0013 8000");
        DbHelper.db = null;
        // ensureOpen assigns DbHelper.db, so the tables below are created in the database the dial
        // pad reads.
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL("create table if not exists phonesound(ID integer primary key,selindex integer)");
        // The selindex stored here is the value the pad reports as its mode.
        DbHelper.db.execSQL("insert into phonesound (selindex) values (2)");
        DbHelper.db.execSQL("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)");
        // A key-sound row for soundfile1.amr with a play start time of 300.
        DbHelper.db.execSQL("insert into sound (filename,playstarttime) values ('soundfile1.amr',300)");
        // Every data source gets media info with a 1000 ms duration and no preparation delay, so
        // the shadow player has info for whatever file it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Mainphone m = phone(0);
        // The key-sound file only has to exist on disk; it stays empty because the shadow player
        // never decodes it.
        new File(AppSettings.voiceDir, "soundfile1.amr").createNewFile();
        PhoneDialFragment pad = m.dialFragment;
        assertEquals(2, pad.mode);
        // Grid positions 0 and 1 enter "1" and "2"; position 9 then removes the last digit,
        // leaving "1".
        pad.keypadGrid.performItemClick(null, 0, 0);
        pad.keypadGrid.performItemClick(null, 1, 1);
        assertEquals("12", pad.phoneInput.getText().toString());
        // The player's data source is the soundfile1.amr file in voiceDir, the only row in the
        // sound table.
        assertEquals(DataSource.toDataSource(AppSettings.voiceDir + "/soundfile1.amr"),
                shadowOf(AudioController.player).getDataSource());
        pad.keypadGrid.performItemClick(null, 9, 9);
        assertEquals("1", pad.phoneInput.getText().toString());
        assertEquals(View.VISIBLE, pad.clearButton.getVisibility());

        // Positions 2 and 7 enter "3" and "8", so the input reaches "138" and the match list
        // appears.
        pad.keypadGrid.performItemClick(null, 2, 2);
        pad.keypadGrid.performItemClick(null, 7, 7);
        assertEquals(View.VISIBLE, pad.contactList.getVisibility());
        assertEquals("13800138000", pad.contacts.get(0).number);
        // Picking a match copies its digits-only number into the input and hides the list again.
        pad.contactList.performItemClick(null, 0, 0);
        assertEquals("13800138000", pad.phoneInput.getText().toString());
        assertEquals(View.GONE, pad.contactList.getVisibility());
        // Position 11 is the call key; with a number entered it starts ACTION_CALL on a tel: URI.
        pad.keypadGrid.performItemClick(null, 11, 11);
        Intent call = next(m);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());

        // With the input cleared the call key starts nothing.
        pad.clearButton.performClick();
        pad.keypadGrid.performItemClick(null, 11, 11);
        assertNull(next(m));
        // With CALL_PHONE refused, pressing call starts only the permission request, which
        // Robolectric records as a REQUEST_PERMISSIONS intent naming that permission; no call
        // intent follows.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        pad.phoneInput.setText("110");
        pad.keypadGrid.performItemClick(null, 11, 11);
        Intent ask = next(m);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.CALL_PHONE, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        assertNull(next(m));
    }

    // Job 3: attention group first, select and speak, call, search, grid, add / blacklist buttons, multi-select delete.
    @Test
    public void contacts() {
        // The returned data id is used to look up the raw contact id, which the membership row
        // below needs.
        long li = book.addContact("Li", "13800000000");
        book.addContact("Zhang", "13900000000");
        // The group's title is the app's attentiontext string, and the membership row points at it
        // through data1.
        long group = book.db.insert("groups", null, values("title", string(R.string.attentiontext)));
        ContentValues member = values("mimetype", "vnd.android.cursor.item/group_membership");
        member.put("raw_contact_id", book.one("select raw_contact_id from data where _id=" + li));
        member.put("data1", group);
        book.db.insert("data", null, member);
        // Setting 25 at "1" starts the contacts in list form; the type button later switches it to
        // "2", the grid.
        SettingsStore.setSetting("1", 25);
        Mainphone m = phone(1);
        ContactFragment cf = m.contactsFragment;
        // Four entries: the group header, its member, the all-contacts header and the other
        // contact; the member is not listed a second time under all contacts.
        assertEquals(4, cf.contacts.size());
        assertEquals(string(R.string.attentiontext), cf.contacts.get(0).displayName);
        assertEquals("Li", cf.contacts.get(1).displayName);
        assertEquals(string(R.string.allcontact), cf.contacts.get(2).displayName);
        // The title counts only real contacts, 2 here, not the two header entries.
        assertEquals("2位" + string(R.string.book_text), cf.titleText.getText().toString());

        // Tapping position 2 selects the group member: the call layout appears and, once the
        // shadow engine is given the Chinese locale and a successful init, the spoken text is that
        // contact's name directly followed by the number.
        cf.listView.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, cf.callLayout.getVisibility());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Li13800000000", shadowOf(tts).getLastSpokenText());
        cf.callButton.performClick();
        assertEquals("tel:13800000000", next(m).getDataString());

        // The filter runs only after the one-second idle; "139" matches by number, and headers are
        // dropped from the filtered list, leaving one entry.
        cf.searchEdit.setText("139");
        idle(Duration.ofSeconds(1));
        assertEquals(1, cf.contacts.size());
        assertEquals("Zhang", cf.contacts.get(0).displayName);
        // A search with no match puts the nofind text in the empty view.
        cf.searchEdit.setText("nobody");
        idle(Duration.ofSeconds(1));
        assertEquals(string(R.string.nofind), cf.emptyView.getText().toString());
        cf.clearButton.performClick();
        idle(Duration.ofSeconds(1));

        // Grid form is saved as "2" in setting 25 and keeps the same four entries with two
        // headers; the second click switches back to the list.
        cf.showTypeButton.performClick();
        assertEquals("2", SettingsStore.getSetting(25));
        assertEquals(View.VISIBLE, cf.gridView.getVisibility());
        assertEquals(4, cf.contacts.size());
        assertEquals(2, ContactFragment.headerCount);
        cf.showTypeButton.performClick();

        // The add button opens BookAdd with request code 1.
        m.findViewById(R.id.addbtn).performClick();
        IntentForResult add = nextForResult(m);
        assertEquals(BookAdd.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(1, add.requestCode);
        // The new contact is written to the provider before the result arrives, as BookAdd itself
        // would have saved it.
        book.addContact("Wang", "13700000000");
        // Result code 1 with the Number extra reloads the list and highlights only the contact
        // with that number, which sorts to index 3.
        shadowOf(m).receiveResult(add.intent, 1, new Intent().putExtra("Number", "13700000000"));
        ContactFragment.ContactItem wang = cf.contacts.get(3);
        assertEquals("Wang", wang.displayName);
        assertTrue(wang.highlighted);
        assertFalse(cf.contacts.get(1).highlighted);
        // The blacklist button opens Blacklist with request code 2.
        m.findViewById(R.id.blacklistbtn).performClick();
        IntentForResult black = nextForResult(m);
        assertEquals(Blacklist.class.getName(), black.intent.getComponent().getClassName());
        assertEquals(2, black.requestCode);

        // The bulk delete runs on a thread of its own, as on a device; the list may change only with the adapter's notice.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Each background task runs on a new thread that is joined at once, so doInBackground
            // really runs off the main thread yet has finished before the click returns;
            // onPostExecute is still posted to the main looper and runs at the next idle.
            Thread t = new Thread(r);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                // An interrupt while waiting is turned into a test failure.
                throw new AssertionError(e);
            }
        });
        // Select mode shows the bottom bar; select all and delete then open a confirm box whose
        // resultCode extra is 4, and delivering result 4 confirms it.
        cf.selectButton.performClick();
        assertEquals(View.VISIBLE, cf.bootLayout.getVisibility());
        m.findViewById(R.id.selall_layout).performClick();
        m.findViewById(R.id.del_layout).performClick();
        IntentForResult box = nextForResult(m);
        assertEquals(4, box.intent.getIntExtra("resultCode", -1));
        shadowOf(m).receiveResult(box.intent, 4, new Intent());
        // Right after confirming, the ListView's count still equals its adapter's, so the list has
        // not changed behind the adapter's back.
        assertEquals(cf.listView.getCount(), cf.listView.getAdapter().getCount());
        // The idle runs onPostExecute: no phone rows remain, the title shows 0 and the bottom bar
        // is hidden.
        idle(Duration.ofMillis(20));
        assertEquals("0", book.one("select count(*) from data where mimetype='vnd.android.cursor.item/phone_v2'"));
        assertEquals("0位" + string(R.string.book_text), cf.titleText.getText().toString());
        assertEquals(View.GONE, cf.bootLayout.getVisibility());
    }

    /**
     * Builds a ContentValues holding one string column.
     */
    static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    // Job 3: a row's desktop and delete buttons; deleting scrubs sos, safety, locationmenber, locationlist and the tile.
    @Test
    public void contactRowActions() {
        long id = book.addContact("Li", "13800000000");
        DbHelper.db = null;
        new DbHelper().ensureOpen();
        // Each extra table stores the contact's number in spaced form and locationlist with a +86
        // prefix; the delete below still empties all of them, so rows are matched on the digits
        // only.
        for (String t : new String[]{"sos", "safety", "locationmenber"}) {
            DbHelper.db.execSQL("create table if not exists " + t + "(ID integer primary key,phoneNumber text)");
            DbHelper.db.execSQL("insert into " + t + " (phoneNumber) values ('138 0000 0000')");
        }
        DbHelper.db.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
        DbHelper.db.execSQL("insert into locationlist (phoneNumber) values ('+8613800000000')");
        SettingsStore.setSetting("1", 25);
        Mainphone m = phone(1);
        ContactFragment cf = m.contactsFragment;
        // The row view is built straight from the adapter; position 0 is the only contact, so its
        // buttons act on it.
        View row = cf.listAdapter.getView(0, null, cf.listView);
        Button desktop = row.findViewById(R.id.addtodesktopbtn);
        // The desktop button lists the contact under its data id and changes its own label to the
        // remove text.
        desktop.performClick();
        assertTrue(ContactHelper.isProgramListed(String.valueOf(id)));
        assertEquals(string(R.string.delfromdesktop), desktop.getText().toString());
        // queryContact returns the name first and closes the cursor it got from the provider.
        assertEquals("Li", PhoneUtil.queryContact(String.valueOf(id))[0]);
        assertTrue(book.last.isClosed());
        // With the data table renamed the provider query throws; queryContact then returns null,
        // and the desktop listing is still there, so it does not depend on the address book. The
        // table is renamed back for the rest of the test.
        book.db.execSQL("alter table data rename to data0");
        assertNull(PhoneUtil.queryContact(String.valueOf(id)));
        assertTrue(ContactHelper.isProgramListed(String.valueOf(id)));
        book.db.execSQL("alter table data0 rename to data");

        // Edit opens BookAdd with request code 5 and the data id as a string _id extra.
        row.findViewById(R.id.editbtn).performClick();
        IntentForResult edit = nextForResult(m);
        assertEquals(5, edit.requestCode);
        assertEquals(String.valueOf(id), edit.intent.getStringExtra("_id"));

        // Delete asks first through a box whose resultCode extra is 3; delivering 3 removes the
        // data and raw contact rows, the rows in the four extra tables, the desktop entry and the
        // list entry.
        row.findViewById(R.id.delbtn).performClick();
        IntentForResult box = nextForResult(m);
        assertEquals(3, box.intent.getIntExtra("resultCode", -1));
        shadowOf(m).receiveResult(box.intent, 3, new Intent());
        assertEquals("0", book.one("select count(*) from data"));
        assertEquals("0", book.one("select count(*) from raw_contacts"));
        for (String t : new String[]{"sos", "safety", "locationmenber", "locationlist"}) {
            assertEquals(t, 0, DbHelper.db.compileStatement("select count(*) from " + t).simpleQueryForLong());
        }
        assertFalse(ContactHelper.isProgramListed(String.valueOf(id)));
        assertEquals(0, cf.contacts.size());
    }

    // Job 4: all / missed, search, call, blacklist toggle, delete, add unknown number; the header row takes no taps.
    @Test
    public void callRecords() {
        // A call of 125 s is shown as 2 minutes 5 seconds, since 125 = 2 × 60 + 5; the second call
        // has a +86 prefix, no name and type 3.
        log.addCall("13800000000", "Zhang", 1, 125);
        log.addCall("+8613900000000", null, 3, 0);
        Mainphone m = phone(2);
        CallRecordFragment crf = m.callRecordFragment;
        assertEquals(2, crf.records.size());
        // Row 0 shows the 125 s call, whose date is the later of the two.
        View first = crf.adapter.getView(0, null, crf.listView);
        assertTrue(((TextView) first.findViewById(R.id.timelongtext)).getText().toString()
                .endsWith(string(R.string.calltimelenght) + "2" + string(R.string.minutes) + "5" + string(R.string.seconds)));
        // List position 0 is not enabled, so taps on the header row are ignored.
        assertFalse(crf.listView.getAdapter().isEnabled(0));
        // Position 2 is the second record; the call layout's tag holds its number with the +86
        // prefix removed.
        crf.listView.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, crf.callLayout.getVisibility());
        assertEquals("13900000000", crf.callLayout.getTag());

        View unknown = crf.adapter.getView(1, null, crf.listView);
        // The blacklist toggle adds the number; pressing call then opens callblacktishi with the
        // callblacktishi text instead of dialling, and a second toggle removes the number again.
        unknown.findViewById(R.id.blacklist).performClick();
        assertTrue(ContactHelper.isBlacklisted("13900000000"));
        m.findViewById(R.id.callbtn).performClick();
        Intent warn = next(m);
        assertEquals(callblacktishi.class.getName(), warn.getComponent().getClassName());
        assertEquals(app.getString(R.string.callblacktishi), warn.getStringExtra("titext"));
        unknown.findViewById(R.id.addtocontact).performClick();
        IntentForResult add = nextForResult(m);
        assertEquals("13900000000", add.intent.getStringExtra("tel"));
        unknown.findViewById(R.id.blacklist).performClick();
        assertFalse(ContactHelper.isBlacklisted("13900000000"));

        // The missed filter keeps only the type 3 call and clears its new flag in the provider.
        m.findViewById(R.id.weibtn).performClick();
        assertEquals(1, crf.records.size());
        assertEquals("0", log.one("select new from calls where type=3"));
        m.findViewById(R.id.allbtn).performClick();
        // The search matches the first call's name; deleting that row removes it from the call log
        // at once, leaving one row and the nofind text.
        crf.searchText.setText("Zha");
        idle(Duration.ofSeconds(1));
        assertEquals(1, crf.records.size());
        crf.adapter.getView(0, null, crf.listView).findViewById(R.id.delbtn).performClick();
        assertEquals("1", log.one("select count(*) from calls"));
        assertEquals(0, crf.records.size());
        assertEquals(string(R.string.nofind), ((TextView) m.findViewById(R.id.norecorder)).getText().toString());

        // With the search cleared, select all and delete empty the call log directly, with no
        // confirm result delivered.
        crf.searchText.setText("");
        idle(Duration.ofSeconds(1));
        m.findViewById(R.id.selectbtn).performClick();
        m.findViewById(R.id.selall_layout).performClick();
        m.findViewById(R.id.del_layout).performClick();
        assertEquals("0", log.one("select count(*) from calls"));
    }

    // Job 5: add a contact; name and number checked; a duplicate number refused.
    @Test
    public void bookAddNew() {
        // Saving without a name shows the cannotnull plus name message and stores nothing.
        BookAdd a = start(BookAdd.class, new Intent());
        ((EditText) a.findViewById(R.id.phonenumber)).setText("13800000000");
        a.findViewById(R.id.editbtn).performClick();
        assertEquals(string(R.string.cannotnull) + string(R.string.name), next(a).getStringExtra("messagetxt"));
        ((EditText) a.findViewById(R.id.name)).setText("Li");
        // With the group box ticked, saving also creates the attentiontext group and one
        // membership row.
        a.groupckb.setChecked(true);
        a.findViewById(R.id.editbtn).performClick();
        // A saved new contact finishes with result code 1 and its number in the Number extra.
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("13800000000", shadowOf(a).getResultIntent().getStringExtra("Number"));
        // The name is stored as data2 of the name row.
        assertEquals("Li", book.one("select data2 from data where mimetype='vnd.android.cursor.item/name'"));
        assertEquals(string(R.string.attentiontext), book.one("select title from groups"));
        assertEquals("1", book.one("select count(*) from data where mimetype='vnd.android.cursor.item/group_membership'"));

        // A prefilled number with dashes matches the stored one on digits, so saving shows
        // phoneisexists, keeps the screen open and adds no raw contact.
        BookAdd again = start(BookAdd.class, new Intent().putExtra("tel", "138-0000-0000"));
        ((EditText) again.findViewById(R.id.name)).setText("Li2");
        again.findViewById(R.id.editbtn).performClick();
        assertEquals(string(R.string.phoneisexists), next(again).getStringExtra("messagetxt"));
        assertFalse(again.isFinishing());
        assertEquals("1", book.one("select count(*) from raw_contacts"));
    }

    // Job 5: edit; the new number replaces the old one in sos / safety / locationmenber; unsaved changes ask first.
    @Test
    public void bookAddEdit() {
        // The number is stored with a +86 prefix and spaces; the edit screen shows the digits
        // without either.
        long id = book.addContact("Li", "+86 138 0000 0000");
        DbHelper.db = null;
        new DbHelper().ensureOpen();
        for (String t : new String[]{"sos", "safety", "locationmenber"}) {
            DbHelper.db.execSQL("create table if not exists " + t + "(ID integer primary key,phoneNumber text)");
            DbHelper.db.execSQL("insert into " + t + " (phoneNumber) values ('138 0000 0000')");
        }
        // The contactid extra as a long and _id as a string open BookAdd in edit mode, titled with
        // the editbtn string.
        Intent edit = new Intent().putExtra("contactid", Long.parseLong(book.one("select contact_id from data"))).putExtra("_id", String.valueOf(id));
        BookAdd a = start(BookAdd.class, edit);
        assertEquals(string(R.string.editbtn), text(a, R.id.navigationTitle));
        assertEquals("13800000000", text(a, R.id.phonenumber));
        ((EditText) a.findViewById(R.id.name)).setText("Li Lei");
        // Back with an unsaved name is consumed and asks savechange through request code 20000
        // instead of finishing.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        IntentForResult ask = nextForResult(a);
        assertEquals(20000, ask.requestCode);
        assertEquals(string(R.string.savechange), ask.intent.getStringExtra("messagetxt"));
        assertFalse(a.isFinishing());

        ((EditText) a.findViewById(R.id.phonenumber)).setText("13900000000");
        a.findViewById(R.id.delphotobtn).performClick();
        // Result 20000 from that box saves: result code 5, the phone row gets the new number, the
        // name row the new name, and the three extra tables have the old spaced number replaced by
        // the new one.
        shadowOf(a).receiveResult(ask.intent, 20000, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(5, shadowOf(a).getResultCode());
        assertEquals("13900000000", book.one("select data1 from data where _id=" + id));
        assertEquals("Li Lei", book.one("select data2 from data where mimetype='vnd.android.cursor.item/name'"));
        for (String t : new String[]{"sos", "safety", "locationmenber"}) {
            assertEquals("13900000000", DbHelper.db.compileStatement("select phoneNumber from " + t).simpleQueryForString());
        }
    }

    // Job 5: the photo through Selphoto (gallery or camera) and Imagecut, back in BookAdd and saved with the contact.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bookAddPhoto() throws Exception {
        BookAdd a = start(BookAdd.class, new Intent());
        // The photo button opens Selphoto for a result.
        a.findViewById(R.id.setphotobtn).performClick();
        IntentForResult sel = nextForResult(a);
        assertEquals(Selphoto.class.getName(), sel.intent.getComponent().getClassName());

        // One 400 by 400 PNG in the cache directory is used both as the camera result and as the
        // gallery pick.
        File png = new File(app.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress writes real PNG bytes because this test runs with native graphics.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Selphoto s = start(Selphoto.class, sel.intent);
        // The camera button opens Magnifying with is_CAPTURE_CAMEIA set; result 20000 with a
        // filename makes Selphoto start its next screen with that same filename.
        s.findViewById(R.id.editbtn).performClick();
        IntentForResult camera = nextForResult(s);
        assertEquals(Magnifying.class.getName(), camera.intent.getComponent().getClassName());
        assertTrue(camera.intent.getBooleanExtra("is_CAPTURE_CAMEIA", false));
        shadowOf(s).receiveResult(camera.intent, 20000, new Intent().putExtra("filename", png.getPath()));
        assertEquals(png.getPath(), nextForResult(s).intent.getStringExtra("filename"));
        // The gallery button starts ACTION_PICK on external images; RESULT_OK with a file URI
        // leads to Imagecut with an imagewidth of 220.
        s.findViewById(R.id.delbtn).performClick();
        IntentForResult pick = nextForResult(s);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(s).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        IntentForResult crop = nextForResult(s);
        assertEquals(Imagecut.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(220, crop.intent.getIntExtra("imagewidth", 0));

        Imagecut cut = start(Imagecut.class, crop.intent);
        // Six hundred milliseconds let Imagecut work out its crop rectangle before the button is
        // pressed.
        idle(Duration.ofMillis(600));
        assertNotNull(cut.cropRect);
        // Confirming the crop finishes with result code 10 and writes imagecuttmp.jpg into the
        // cache directory.
        cut.findViewById(R.id.button1).performClick();
        assertEquals(10, shadowOf(cut).getResultCode());
        assertTrue(new File(AppSettings.cacheDir, "imagecuttmp.jpg").exists());
        // Passing 10 back to Selphoto makes it finish with 1; passing 1 to BookAdd then shows the
        // photo and the delete-photo button.
        shadowOf(s).receiveResult(crop.intent, 10, new Intent());
        assertEquals(1, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());

        shadowOf(a).receiveResult(sel.intent, 1, new Intent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.delphotobtn).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.photo)).getDrawable());
        ((EditText) a.findViewById(R.id.name)).setText("Li");
        ((EditText) a.findViewById(R.id.phonenumber)).setText("13800000000");
        // Saving stores a photo row and writes the picture as the number plus .jpg in
        // contactPhotoDir.
        a.findViewById(R.id.editbtn).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("1", book.one("select count(*) from data where mimetype='vnd.android.cursor.item/photo'"));
        assertTrue(new File(AppSettings.contactPhotoDir, "13800000000.jpg").exists());
    }

    // Job 6: the blacklist with contact names; a number is removed after the Messagebox.
    @Test
    public void blacklist() {
        // The contact's number has dashes and the blacklist entry has none; the row still shows
        // the contact's name, so matching is on digits.
        book.addContact("Li", "138-0000-0000");
        DbHelper.db = null;
        new DbHelper().ensureOpen();
        DbHelper.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
        DbHelper.db.execSQL("insert into phoneblacklist (tel) values ('13800000000')");
        Blacklist b = start(Blacklist.class, new Intent());
        assertEquals("1个" + string(R.string.blacklist), text(b, R.id.navigationTitle));
        View row = b.adapter.getView(0, null, b.listView);
        assertEquals("Li", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // Delete asks removeblacklistmsg through request code 20000; delivering it removes the
        // entry and the title count drops to 0.
        row.findViewById(R.id.delbtn).performClick();
        IntentForResult box = nextForResult(b);
        assertEquals(20000, box.requestCode);
        assertEquals(string(R.string.removeblacklistmsg), box.intent.getStringExtra("messagetxt"));
        shadowOf(b).receiveResult(box.intent, 20000, new Intent());
        assertEquals("0个" + string(R.string.blacklist), text(b, R.id.navigationTitle));
        assertFalse(ContactHelper.isBlacklisted("13800000000"));
        // Return finishes with result code 2.
        b.findViewById(R.id.returnbtn).performClick();
        assertEquals(2, shadowOf(b).getResultCode());
    }

    // Job 7: "call anyway?" dials only once the call permission is there.
    @Test
    public void callAnyway() {
        // The titext extra becomes the message text and phoneNumber is the number to dial.
        Intent prompt = new Intent(app, callblacktishi.class).putExtra("phoneNumber", "13800000000").putExtra("titext", "?");
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        callblacktishi c = start(callblacktishi.class, prompt);
        assertEquals("?", text(c, R.id.messagetxt));
        // With CALL_PHONE refused, ok starts nothing at all, not even a permission request, and
        // the prompt stays open.
        c.findViewById(R.id.okbtn).performClick();
        assertNull(next(c));
        assertFalse(c.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, ok dials the number and closes the prompt.
        c.findViewById(R.id.okbtn).performClick();
        assertEquals("tel:13800000000", next(c).getDataString());
        assertTrue(c.isFinishing());
    }

    // Job 8: the two tab switches.
    @Test
    public void telselect() {
        Telselect t = start(Telselect.class, new Intent());
        assertEquals(string(R.string.bohao) + "窗", text(t, R.id.textview1));
        // onoffbtn1 flips setting 20, first to "0" and then back to "1"; onoffbtn2 writes "0" to
        // setting 21.
        t.findViewById(R.id.onoffbtn1).performClick();
        assertEquals("0", SettingsStore.getSetting(20));
        t.findViewById(R.id.onoffbtn1).performClick();
        assertEquals("1", SettingsStore.getSetting(20));
        t.findViewById(R.id.onoffbtn2).performClick();
        assertEquals("0", SettingsStore.getSetting(21));
    }

    // Job 9: Configsound picks the key, Record counts down, records and saves soundfile<key>.amr with its start.
    @Test
    public void recordKeySound() throws Exception {
        // Record started without a soundfile extra finishes straight away.
        assertTrue(start(Record.class, new Intent()).isFinishing());
        Configsound cs = start(Configsound.class, new Intent());
        // Grid position 4 asks to record soundfile5.amr, the file name using the position plus
        // one.
        cs.keypadGrid.performItemClick(null, 4, 4);
        IntentForResult rec = nextForResult(cs);
        assertEquals("soundfile5.amr", rec.intent.getStringExtra("soundfile"));

        Record r = start(Record.class, rec.intent);
        // The countdown starts at "3"; after three seconds the microphone layout shows, and 260 ms
        // later recording is on.
        assertEquals("3", text(r, R.id.textView1));
        assertEquals(View.VISIBLE, r.layoutRelative.getVisibility());
        idle(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, r.layoutHuatong.getVisibility());
        idle(Duration.ofMillis(260));
        assertTrue(AudioController.isRecording);
        // The temp file is created by hand, and a loud enough first sound is marked 1200 ms after
        // recording began; the next 100 ms tick finishes the recording.
        new File(AppSettings.voiceDir, "soundtmp.amr").createNewFile();
        AudioController.maxVolume = 5;
        AudioController.firstSoundTime = AudioController.recordStartTime + 1200;
        idle(Duration.ofMillis(100));
        assertTrue(r.isFinishing());
        assertEquals(1, shadowOf(r).getResultCode());
        assertTrue(new File(AppSettings.voiceDir, "soundfile5.amr").exists());
        // The stored start time is firstSoundTime minus recordStartTime, 1200 here.
        assertEquals(1200, DbHelper.db.compileStatement("select playstarttime from sound where filename='soundfile5.amr'").simpleQueryForLong());
        // Success is reported with a message box carrying the recorderok text.
        assertEquals(string(R.string.recorderok), next(r).getStringExtra("messagetxt"));
        // After result 1 reaches Configsound, key 4's label is drawn in the colour checked below.
        shadowOf(cs).receiveResult(rec.intent, 1, null);
        View key = cs.keypadGrid.getAdapter().getView(4, null, cs.keypadGrid);
        assertEquals(Color.parseColor("#2E7D32"), ((TextView) key.findViewById(R.id.textView1)).getCurrentTextColor());
    }
}
