/*
 * Runs the app's network-backed screens end to end under Robolectric against a local NewsServer
 * that is started for each test on NewsServer.PORT, serves files from stubs/server/data and
 * appends received inquiries to a file. Each test may reset shared static state (DbHelper,
 * AppSettings, ContactHelper.activity) and can switch the shadowed ConnectivityManager between
 * online and offline. It then builds an activity and uses await to block on that activity's
 * AsyncTask and drain the main looper, so onPostExecute has run before the asserts. The asserts
 * read the activities' exposed fields, the intents they start and the files written by the server
 * or the app.
 */
package com.example.oldmanphone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.calculator.AppSettings;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.io.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import server.NewsServer;

/** The server jobs against the stand-in server (stubs/server) on 127.0.0.1:8787 and its data. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Expected prefix of every URL the screens open; the tests compare the extras of started
     * intents against it.
     */
    private static final String URL = "http://127.0.0.1:8787/";
    private NewsServer server;
    /**
     * Inquiry output file given to the server; the inquiry test reads it back to check which
     * fields arrived.
     */
    private File inquiries;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DbHelper fields are static, so they are reset here to keep one test's database handle
        // and path from carrying into the next.
        DbHelper.db = null;
        DbHelper.dbPath = app.getFilesDir().getPath();
        inquiries = new File(app.getFilesDir(), "inquiries.txt");
        // A new server for every test. Tests that need a failing request stop it early, so stop
        // also runs a second time in tearDown.
        server = NewsServer.start(NewsServer.PORT, new File("stubs/server/data"), inquiries);
        // Every test starts online unless it switches the network off itself.
        network(true);
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test can start its own on the same port.
        server.stop();
    }

    private void network(boolean on) {
        // Online installs Wi-Fi capabilities on the current active network. Offline clears both
        // the active NetworkInfo and the default-network flag, so a check through either one
        // reports no connection.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
            shadowOf(cm).setDefaultNetworkActive(false);
        }
    }

    /** Waits for the task's background part, then runs its result on the main looper. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get rethrows a doInBackground failure wrapped in ExecutionException and throws
        // TimeoutException after 20 seconds, so a hung request fails the test instead of blocking
        // it.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so without idle the results would not be
        // applied yet.
        shadowOf(getMainLooper()).idle();
    }

    /** Builds the activity with ContactHelper.activity pointing at it (the code reads it in onCreate). */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // c.get() is the same instance that setup() later drives through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        ContactHelper.activity = c.get();
        return c.setup().get();
    }

    private static Intent box(Activity a) {
        // getNextStartedActivity consumes the intent, so each call to box checks the next message
        // box, not the same one again.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Messagebox.class.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String ids(News news) {
        StringBuilder s = new StringBuilder();
        // Joins the first field of each item, which the tests read as the item id; five items give
        // "7 6 5 4 3".
        for (News.NewsItem item : news.items) s.append(item.fields[0]).append(' ');
        return s.toString().trim();
    }

    // J1: newest page, older page from the footer, a category from Newssort, an item opens Web.
    @Test
    public void newsListPagesFiltersAndOpensArticle() throws Exception {
        News news = start(News.class, null);
        // The first page holds the five newest ids in descending order.
        await(news.newsTask);
        assertEquals("7 6 5 4 3", ids(news));
        assertEquals(app.getString(R.string.loadmore), news.loadMoreButton.getText().toString());
        assertEquals(View.GONE, news.progressBar.getVisibility());

        // The click starts a new newsTask, so the await below waits on the second request and not
        // the first.
        news.loadMoreButton.performClick();
        assertEquals("1", news.loadMoreButton.getTag());
        await(news.newsTask);
        assertEquals("7 6 5 4 3 2 1", ids(news));
        assertEquals(app.getString(R.string.nomore), news.loadMoreButton.getText().toString());

        ListView list = news.findViewById(R.id.listView1);
        // Row 0 is id 7, so the article URL carries vid=7 and fontsize=25.
        shadowOf(list).performItemClick(0);
        Intent web = shadowOf(news).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(URL + "APP/apphtml.php?action=showhtml&vid=7&fontsize=25", web.getStringExtra("url"));

        // Simulates Newssort returning a category in resultvalue. The list is reloaded from
        // scratch for it, so only that category's ids 7, 4 and 1 remain and the footer reads
        // nomore.
        news.onActivityResult(1, 1, new Intent().putExtra("resultvalue", "健康养生"));
        await(news.newsTask);
        assertEquals("健康养生", news.titleView.getText().toString());
        assertEquals("7 4 1", ids(news));
        assertEquals(app.getString(R.string.nomore), news.loadMoreButton.getText().toString());
    }

    // J1: reopening News after paging starts the paging over (the static bound was left from before).
    @Test
    public void newsReopenedPagesFromItsOwnList() throws Exception {
        News first = start(News.class, null);
        await(first.newsTask);
        first.loadMoreButton.performClick();
        await(first.newsTask);
        // minNewsId is static, so it still holds 1 when the second News opens. The asserts below
        // show that paging from the new list still returns ids 2 and 1 instead of nothing.
        assertEquals(1, News.minNewsId);

        News again = start(News.class, null);
        await(again.newsTask);
        again.loadMoreButton.performClick();
        await(again.newsTask);
        assertEquals("7 6 5 4 3 2 1", ids(again));
    }

    // J1: thumbnails are downloaded into files/newsimage and the row's spinner goes.
    @Test
    public void newsThumbnailIsCachedAndSpinnerHidden() throws Exception {
        News news = start(News.class, null);
        await(news.newsTask);
        // Drains the looper again so work posted after the first layout has run before imageLoader
        // is awaited.
        shadowOf(getMainLooper()).idle();
        await(news.imageLoader);
        File[] cached = new File(news.imageCacheDir).listFiles();
        assertTrue(cached != null && cached.length > 0);
        ListView list = news.findViewById(R.id.listView1);
        View row = list.getChildAt(0);
        // progressBar1 in each row is that row's spinner; it should be gone once the thumbnail is
        // cached.
        assertEquals(View.GONE, row.findViewById(R.id.progressBar1).getVisibility());
    }

    // J1: no network and a failed request show their messages.
    @Test
    public void newsShowsLoadFailOfflineAndOnFailedRequest() throws Exception {
        // Offline before start: News never creates newsTask and shows the load-fail button
        // straight away.
        network(false);
        News news = start(News.class, null);
        assertEquals(View.VISIBLE, news.loadFailButton.getVisibility());
        assertEquals(app.getString(R.string.loadfail), news.loadFailButton.getText().toString());
        assertNull(news.newsTask);

        network(true);
        // Online but with the server stopped: the request is made and fails, leaving an empty item
        // list and the retry button visible.
        server.stop();
        news.loadFailButton.performClick();
        await(news.newsTask);
        assertEquals(View.VISIBLE, news.loadFailButton.getVisibility());
        assertEquals(0, news.items.size());
    }

    // J2: categories with "all" first; a tap returns id and name.
    @Test
    public void newssortListsCategoriesAndReturnsOne() throws Exception {
        Newssort sort = start(Newssort.class, null);
        await(sort.newsTask);
        // Four entries: the "all" row first, then the categories served.
        assertEquals(4, sort.adapter.getCount());
        assertEquals(app.getString(R.string.allnewssort), sort.sorts.get(0).name);
        ListView list = sort.findViewById(R.id.listView1);
        // Tapping position 2 returns 2 as the result code and the category name as resultvalue,
        // then finishes the screen.
        shadowOf(list).performItemClick(2);
        ShadowActivity s = shadowOf(sort);
        assertEquals(2, s.getResultCode());
        assertEquals("社会民生", s.getResultIntent().getStringExtra("resultvalue"));
        assertTrue(sort.isFinishing());
    }

    // J2: a failed request shows the retry button (it used to leave a blank list).
    @Test
    public void newssortFailedRequestOffersRetry() throws Exception {
        // Stopped before the activity starts, so the very first request fails.
        server.stop();
        Newssort sort = start(Newssort.class, null);
        await(sort.newsTask);
        assertEquals(View.VISIBLE, sort.loadFailButton.getVisibility());
        assertEquals(app.getString(R.string.loadfail), sort.loadFailButton.getText().toString());
    }

    // J3: loads the url with its title; an error shows 404.html and retries the failed url.
    @Test
    public void webLoadsShowsErrorPageAndRetries() throws Exception {
        String url = URL + "APP/apphtml.php?action=showhtml&vid=3&fontsize=25";
        Web web = start(Web.class, new Intent().putExtra("url", url).putExtra("headtitle", "帮助"));
        ShadowWebView wv = shadowOf(web.mWebView);
        assertEquals(url, wv.getLastLoadedUrl());
        assertEquals("帮助", ((TextView) web.findViewById(R.id.navigationTitle)).getText().toString());
        // Drives the chrome client directly; the progress bar mirrors the reported percentage.
        wv.getWebChromeClient().onProgressChanged(web.mWebView, 60);
        assertEquals(60, web.progressBar.getProgress());

        // An error swaps in the bundled asset page and shows retry. Retry must reload the failed
        // url, not the asset page.
        wv.getWebViewClient().onReceivedError(web.mWebView, -2, "net error", url);
        assertEquals("file:///android_asset/404.html", wv.getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.retryButton.getVisibility());
        // Checks that the asset itself holds the failure text.
        assertTrue(new String(readAll(app.getAssets().open("404.html")), StandardCharsets.UTF_8).contains("页面未能打开"));
        web.retryButton.performClick();
        assertEquals(url, wv.getLastLoadedUrl());
        assertEquals(View.GONE, web.retryButton.getVisibility());
        wv.getWebViewClient().onPageFinished(web.mWebView, url);
        assertEquals(View.GONE, web.progressBar.getVisibility());
    }

    // J4: an empty text and no network are refused; a question is sent and saved; the answer box closes Inquiry.
    @Test
    public void inquirySendsQuestionAndClosesOnAnswer() throws Exception {
        Inquiry inquiry = start(Inquiry.class, null);
        Button submit = inquiry.findViewById(R.id.submitbtn);
        // Empty text is refused with a message box, and the button stays enabled for another try.
        submit.performClick();
        assertEquals(app.getString(R.string.inquirytitle), box(inquiry).getStringExtra("messagetxt"));
        assertTrue(submit.isEnabled());

        EditText text = inquiry.findViewById(R.id.editTextTextMultiLine);
        // Outer spaces and an inner newline; the saved record below shows the text trimmed and the
        // newline stored as a backslash followed by n.
        text.setText("  字太小了\n看不清  ");
        network(false);
        submit.performClick();
        assertEquals(app.getString(R.string.connectionErr), box(inquiry).getStringExtra("messagetxt"));
        assertTrue(submit.isEnabled());

        network(true);
        submit.performClick();
        // The button stays disabled while uploadTask runs, so a second tap cannot send the same
        // question twice.
        assertFalse(submit.isEnabled());
        await(inquiry.uploadTask);
        // The answer box is started for result with request code 1; passing that code back to
        // onActivityResult finishes Inquiry.
        ShadowActivity.IntentForResult answer = shadowOf(inquiry).getNextStartedActivityForResult();
        assertEquals(1, answer.requestCode);
        assertTrue(answer.intent.getStringExtra("messagetxt").startsWith("感谢您的反馈"));
        String saved = new String(Files.readAllBytes(inquiries.toPath()), StandardCharsets.UTF_8);
        // Fields are separated by tabs and carry a 0- prefix, and the record ends with a newline.
        assertTrue(saved, saved.contains("0-action=inquiry\t0-DeviceSystem=android\t0-Tag=Magnifying"));
        assertTrue(saved, saved.contains("0-version=35\t0-Content=字太小了\\n看不清\n"));

        inquiry.onActivityResult(1, 1, null);
        assertTrue(inquiry.isFinishing());
    }

    // J4: help opens Web on the help page.
    @Test
    public void inquiryHelpOpensWeb() {
        Inquiry inquiry = start(Inquiry.class, null);
        inquiry.findViewById(R.id.heltbtn).performClick();
        Intent web = shadowOf(inquiry).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        // Help uses a different vid and a smaller fontsize than article links do.
        assertEquals(URL + "APP/apphtml.php?action=showhtml&vid=2269&fontsize=18", web.getStringExtra("url"));
        assertEquals(app.getString(R.string.help), web.getStringExtra("headtitle"));
    }

    /**
     * Puts everything Update checks into a passing state: a pending apk path and version, not
     * busy, storage and install permissions, and mounted external storage. Each refusal test then
     * breaks one of these.
     */
    private void prepareUpdate() {
        AppSettings.updateApkPath = "uploadfile/app/oldmanphone_2.apk";
        AppSettings.updateVersionCode = "2";
        AppSettings.isBusy = false;
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // J5: the daily check on the home screen and the settings row find version 2 on the server.
    @Test
    public void updateCheckFromHomeAndSettingsFindsNewVersion() throws Exception {
        AppSettings.isBusy = false;
        AppSettings.updateFlag = "";
        // Primes stored settings 31, 15 and 22 before MainActivity reads them; setting 15 gets the
        // current time in milliseconds.
        SettingsStore.setSetting("1", 31);
        SettingsStore.setSetting(String.valueOf(System.currentTimeMillis()), 15);
        SettingsStore.setSetting("0", 22);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper clock so that delayed work has started the check before its
        // task is awaited.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        await(main.updateChecker.task);
        // Flag, apk path and version code are all taken from the server's answer.
        assertEquals("Y", AppSettings.updateFlag);
        assertEquals("uploadfile/app/oldmanphone_2.apk", AppSettings.updateApkPath);
        assertEquals("2", AppSettings.updateVersionCode);
        assertEquals(View.VISIBLE, main.settingCountText.getVisibility());
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        // Request code 3 marks the new-version prompt.
        assertEquals(3, prompt.requestCode);
        assertTrue(prompt.intent.getStringExtra("messagetxt").startsWith("发现新版本 1.1"));

        setting settings = Robolectric.buildActivity(setting.class).setup().get();
        shadowOf(getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        // The settings loader runs its own task; row 17 is expected to carry the new-version flag.
        await(settings.loader.task);
        assertTrue(settings.items.get(17).hasNewFlag);
    }

    // J5: Update downloads the apk through DownloadTask and hands it to the package installer.
    @Test
    public void updateDownloadsApkAndInstalls() throws Exception {
        prepareUpdate();
        // The download waits until the busy state is seen; it is cleared when the download ends
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        Update update = start(Update.class, null);
        assertTrue(AppSettings.isBusy);
        assertEquals(View.VISIBLE, update.statusText.getVisibility());
        background.runAll();
        await(SettingsStore.downloadTask);
        // Saved under the external cache dir's Download folder, using the file name from
        // updateApkPath.
        File apk = new File(update.getExternalCacheDir(), "Download/oldmanphone_2.apk");
        assertTrue(apk.exists());
        // The downloaded file must match the served file exactly.
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/data/uploadfile/app/oldmanphone_2.apk").toPath())),
                new String(Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(AppSettings.isBusy);
        // Update finishes itself after a delay once the installer intent has been started.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(update.isFinishing());

        // Again, with that apk of version 2 signed like this app: it is installed at once, and updates stay free
        Signature[] signatures = {new Signature("0102")};
        // The installed package and the archive get the same signatures, and the archive has
        // version code 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionCode = 2;
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        Update again = start(Update.class, null);
        // No runAll here: the installer intent is already out without a download running, and
        // isBusy stays false.
        assertEquals("application/vnd.android.package-archive", shadowOf(again).getNextStartedActivity().getType());
        assertFalse(AppSettings.isBusy);
    }

    // J5: a busy download, a non-apk address, no network and a failed download are refused.
    @Test
    public void updateRefusals() throws Exception {
        prepareUpdate();
        // A busy flag makes Update finish without starting anything.
        AppSettings.isBusy = true;
        Update busy = start(Update.class, null);
        shadowOf(getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        assertTrue(busy.isFinishing());
        assertNull(shadowOf(busy).getNextStartedActivity());

        AppSettings.isBusy = false;
        // A path that does not end in apk is refused with the nosdcardfordonwload text.
        AppSettings.updateApkPath = "uploadfile/app/readme.txt";
        Update notApk = start(Update.class, null);
        assertEquals(app.getString(R.string.nosdcardfordonwload), box(notApk).getStringExtra("messagetxt"));
        assertFalse(AppSettings.isBusy);

        AppSettings.updateApkPath = "uploadfile/app/oldmanphone_2.apk";
        network(false);
        Update offline = start(Update.class, null);
        assertEquals(app.getString(R.string.connectionErr), box(offline).getStringExtra("messagetxt"));
        assertFalse(AppSettings.isBusy);

        network(true);
        // A path the server lacks: the download fails, downloadfail is shown and busy is cleared.
        AppSettings.updateApkPath = "uploadfile/app/missing.apk";
        Update missing = start(Update.class, null);
        await(SettingsStore.downloadTask);
        assertEquals(app.getString(R.string.downloadfail), box(missing).getStringExtra("messagetxt"));
        assertFalse(AppSettings.isBusy);
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
