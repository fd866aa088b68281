/*
 * Wraps one shared TextToSpeech engine for Chinese speech. initTts creates the engine; its init
 * callback marks it ready and speaks any text that was waiting. speak either talks at once, stores
 * the text as pending while the engine starts, or starts the engine first. All state is static, so
 * every instance shares the engine, the pending text and the ready flag.
 */
package app.calculator;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音朗读：系统的 TextToSpeech。引擎可用时设置 AppSettings.speechAvailable。
 */
public class SpeechHelper {
    public static TextToSpeech tts;
    /* 引擎就绪后要朗读的文字 */
    public static String pendingText = "";
    /* 当前的 tts 已就绪 */
    private static boolean ready = false;
    private static float pendingRate = 1.0f;

    public SpeechHelper() {
    }

    /* 启动语音引擎，就绪后朗读 text；context 为 null 时使用 ContactHelper.activity */
    public void initTts(Context context, String text, float rate) {
        if (context == null) context = ContactHelper.activity;
        // With neither a context nor ContactHelper.activity, nothing starts and the text is
        // dropped without being stored as pending.
        if (context == null) return;
        pendingText = text;
        pendingRate = rate;
        // Only one engine is kept: the old one is shut down before its replacement is built.
        if (tts != null) {
            tts.shutdown();
        }
        ready = false;
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // A callback from an engine that a later initTts has already replaced is ignored;
                // the one-element array lets the listener compare against its own engine.
                if (tts != engine[0]) return;
                if (status == TextToSpeech.SUCCESS
                        && tts.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE) {
                    ready = true;
                    AppSettings.speechAvailable = true;
                    if (pendingText != null && !pendingText.isEmpty()) {
                        String t = pendingText;
                        // The pending text is cleared before speaking, so it is spoken only once.
                        pendingText = "";
                        speak(t, pendingRate);
                    }
                } else {
                    ready = false;
                    AppSettings.speechAvailable = false;
                }
            }
        });
        tts = engine[0];
    }

    public boolean isTtsBound() {
        return tts != null && ready;
    }

    /* 朗读 text，引擎未启动时先启动 */
    public void speak(String text, float rate) {
        if (tts == null) {
            initTts(null, text, rate);
            return;
        }
        if (!ready) {
            // 引擎仍在启动，就绪后朗读
            pendingText = text;
            pendingRate = rate;
            return;
        }
        tts.setPitch(1.0f);
        tts.setSpeechRate(rate > 0 ? rate : 1.0f);
        // QUEUE_FLUSH cuts off whatever is being spoken at the moment.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
    }

    public void stopSpeaking() {
        if (tts != null) tts.stop();
    }
}
