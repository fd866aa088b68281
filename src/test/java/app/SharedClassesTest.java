package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.example.oldmanphone.Messagebox;
import com.example.oldmanphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.calculator.AppSettings;
import app.calculator.AudioController;
import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.LunarCalendar;
import app.calculator.SpeechHelper;
import app.io.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SharedClassesTest {

    @Before
    public void setUp() {
        DbHelper.db = null;
        DbHelper.dbPath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
    }

    @Test
    public void settingIsReadBackAfterReconnectAndUnsetReadsEmpty() {
        assertEquals("", SettingsStore.getSetting(31));
        SettingsStore.setSetting("1", 12);
        SettingsStore.setSetting("0", 12);
        SettingsStore.setSetting("20", 24);
        DbHelper.db.close();
        DbHelper.db = null; // app restart: a new connection
        assertEquals("0", SettingsStore.getSetting(12));
        assertEquals("20", SettingsStore.getSetting(24));
        assertEquals("", SettingsStore.getSetting(13));
        assertEquals(18, AppSettings.getTextSize(-2));
    }

    /** Opens a message box from a screen the way the app does and returns the started box. */
    private Messagebox openBox(Activity caller, String cancelText, int requestCode, int expectedRequest) {
        ContactHelper.showMessageBox(caller, "提示", "确定删除吗？", "删除", cancelText, 3, "com.example.app", requestCode);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(Messagebox.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(expectedRequest, started.requestCode);
        return Robolectric.buildActivity(Messagebox.class, started.intent).setup().get();
    }

    @Test
    public void messageboxOkReturns20000ForCodeZeroWithResultValue() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Messagebox box = openBox(caller, "取消", 0, 20000);
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(20000, shadowOf(box).getResultCode());
        assertEquals("com.example.app", shadowOf(box).getResultIntent().getStringExtra("resultvalue"));
        assertEquals(true, box.isFinishing());

        // a non-zero request code comes back as itself
        box = openBox(caller, "", 3, 3);
        assertEquals(View.GONE, box.findViewById(R.id.cancelbtn).getVisibility());
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(3, shadowOf(box).getResultCode());

        // a notice (no cancel button, code 0) confirms nothing: BookAdd's "fill in the name" must not save again
        box = openBox(caller, "", 0, 20000);
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(box).getResultCode());
    }

    @Test
    public void messageboxCancelReturns20001() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Messagebox box = openBox(caller, "取消", 7, 7);
        box.findViewById(R.id.cancelbtn).performClick();
        assertEquals(20001, shadowOf(box).getResultCode());
        assertEquals(true, box.isFinishing());
    }

    @Test
    public void lunarConversionOfKnownDates() {
        LunarCalendar newYear = new LunarCalendar(new GregorianCalendar(2024, Calendar.FEBRUARY, 10));
        assertEquals("正月初一", newYear.toString());
        assertEquals("甲辰", newYear.getYear());
        assertEquals("闰二月初一", new LunarCalendar(new GregorianCalendar(2023, Calendar.MARCH, 22)).toString());
        assertEquals("三月初二", new LunarCalendar(new GregorianCalendar(2023, Calendar.APRIL, 21)).toString());
        LunarCalendar eve = new LunarCalendar(new GregorianCalendar(2025, Calendar.JANUARY, 28));
        assertEquals("腊月廿九", eve.toString());
        assertEquals("甲辰", eve.getYear());
        assertEquals("八月十五", new LunarCalendar(new GregorianCalendar(2025, Calendar.OCTOBER, 6)).toString());
    }

    @Test
    public void saveMessageKeepsOnlyTheLatestTypeFourNotice() {
        ContactHelper.listener = null;
        AppSettings.unreadInfo = 0;
        ContactHelper.saveMessage("1", "a", "first");
        ContactHelper.saveMessage("4", "b", "second");
        ContactHelper.saveMessage("4", "c", "third");
        Cursor c = DbHelper.db.rawQuery("select infotype,title,txt,readyet from information order by ID", null);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("c", c.getString(1));
        assertEquals("third", c.getString(2));
        assertEquals(1, c.getInt(3));
        c.close();
        assertEquals(1, AppSettings.unreadInfo);
    }

    @Test
    public void speechSetsAutoPlayOnlyWithAChineseVoiceAndSpeaksPendingText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContactHelper.activity = activity;
        SpeechHelper helper = new SpeechHelper();
        AppSettings.speechAvailable = false;
        helper.initTts(null, "现在时间", 0.7f);
        shadowOf(SpeechHelper.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(false, AppSettings.speechAvailable); // no Chinese voice installed
        assertEquals(false, helper.isTtsBound());

        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        helper.initTts(activity, "", 0);
        helper.speak("手电筒已打开", 1); // engine still starting: spoken once ready
        shadowOf(SpeechHelper.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(true, AppSettings.speechAvailable);
        assertEquals(true, helper.isTtsBound());
        assertEquals("手电筒已打开", shadowOf(SpeechHelper.tts).getLastSpokenText());
    }

    @Test
    public void playSoundsPlaysTheRawSoundsOneAfterAnother() {
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        android.app.Application app = RuntimeEnvironment.getApplication();
        int[] ids = {R.raw.ding, R.raw.nowtime, AudioController.soundResId(10), R.raw.dian};
        AudioController.playSounds(app, ids, 0);
        assertEquals(true, AudioController.isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<DataSource> expected = new ArrayList<>();
        for (int id : ids)
            expected.add(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + id)));
        assertEquals(expected, played);
        assertEquals(false, AudioController.isPlaying);
    }
}
