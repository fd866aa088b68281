/*
 * Plays short sound resources one after another, plays a recorded file from an offset, and records
 * from the microphone while polling its loudness. All state is static, so only one player and one
 * recorder exist at a time: each play call first releases the current player, and each completion
 * listener compares itself with player so that a replaced player cannot act. startRecording starts
 * a main-thread poll that fills currentVolume and maxVolume, and stopRecording uses maxVolume to
 * decide whether anything was heard.
 */
package app.calculator;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.example.oldmanphone.R;

/**
 * 播放提示音、数字读音和录音文件，录制语音（MediaPlayer / MediaRecorder）。
 */
public class AudioController {
    public static MediaPlayer player;
    public static boolean isPlaying = false;
    public static MediaRecorder recorder;
    public static boolean isRecording = false;
    /* 开始录音的时间 */
    public static long recordStartTime = 0;
    /* 第一次听到声音的时间 */
    public static long firstSoundTime = 0;
    /* 本次录音的最大音量级别 */
    public static int maxVolume = 0;
    /* 当前音量级别 */
    public static int currentVolume = 0;

    private static final int[] DIGITS = {R.raw.digit0, R.raw.digit1, R.raw.digit2, R.raw.digit3,
            R.raw.digit4, R.raw.digit5, R.raw.digit6, R.raw.digit7, R.raw.digit8, R.raw.digit9,
            R.raw.digit10};
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /* 数字 0-10（10 为“十”）的读音 */
    public static int soundResId(int digit) {
        // Valid only for 0 to 10; any other value throws ArrayIndexOutOfBoundsException.
        return DIGITS[digit];
    }

    /* 依次播放 rawIds 中从 startIndex 起的声音 */
    public static void playSounds(final Context context, final int[] rawIds, final int startIndex) {
        // Releasing first means a new sequence always cuts off whatever was playing, a recording
        // included.
        stopPlayer();
        if (rawIds == null || startIndex >= rawIds.length) return;
        try {
            MediaPlayer mp = MediaPlayer.create(context, rawIds[startIndex]);
            // create returns null when the resource cannot be played, and the sequence then simply
            // stops.
            if (mp == null) return;
            player = mp;
            isPlaying = true;
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    // A completion from a player that has since been replaced is ignored;
                    // otherwise the next index starts, and the chain ends when startIndex reaches
                    // rawIds.length after stopPlayer has reset the state.
                    if (player != m) return;
                    playSounds(context, rawIds, startIndex + 1);
                }
            });
            mp.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    /* 拨号键的数字读音 */
    public static void playDigits(Activity activity, String key) {
        // Only a single character 0-9 is spoken; keys such as * or # and longer strings stay
        // silent.
        if (key == null || key.length() != 1 || !Character.isDigit(key.charAt(0))) return;
        playSounds(activity, new int[]{soundResId(key.charAt(0) - '0')}, 0);
    }

    /* 从 startMs 毫秒处播放录音文件 storageDir/fileName */
    public static void playFile(String fileName, int startMs) {
        stopPlayer();
        try {
            final MediaPlayer mp = new MediaPlayer();
            player = mp;
            mp.setDataSource(AppSettings.voiceDir + "/" + fileName);
            mp.prepare();
            // seekTo needs a prepared player, so it comes after prepare.
            mp.seekTo(startMs);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer m) {
                    if (player == m) stopPlayer();
                }
            });
            isPlaying = true;
            mp.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    private static void stopPlayer() {
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
                player.release();
            } catch (Exception e) {
            }
            player = null;
        }
        isPlaying = false;
    }

    /* 录音到 storageDir/soundtmp.amr，每 50 毫秒把音量级别显示在 volumeView */
    public static void startRecording(final TextView volumeView) {
        maxVolume = 0;
        currentVolume = 0;
        firstSoundTime = 0;
        // The counters are reset before the recorder starts, so values from an earlier recording
        // never reach stopRecording's answer.
        recordStartTime = System.currentTimeMillis();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(AppSettings.voiceDir + "/soundtmp.amr");
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (Exception e) {
            releaseRecorder();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The poll ends itself once releaseRecorder clears isRecording or recorder, so no
                // removeCallbacks call is needed.
                if (!isRecording || recorder == null) return;
                int level = 0;
                try {
                    // getMaxAmplitude gives the peak since the previous call, up to 32767, so the
                    // level runs from 0 to 32; a peak of 2500 gives level 2, which counts as
                    // sound.
                    level = recorder.getMaxAmplitude() / 1000;
                } catch (Exception e) {
                }
                currentVolume = level;
                if (level > maxVolume) maxVolume = level;
                if (level > 1 && firstSoundTime == 0) firstSoundTime = System.currentTimeMillis();
                if (volumeView != null) volumeView.setText(String.valueOf(level));
                handler.postDelayed(this, 50);
            }
        });
    }

    /* 停止录音；没有听到声音时返回 0 */
    public static int stopRecording() {
        boolean ok = isRecording;
        try {
            if (recorder != null) recorder.stop();
        } catch (Exception e) {
            ok = false;
        }
        releaseRecorder();
        // Returns 1 only when recording was running, stop succeeded and some poll saw level 2 or
        // more, which means a peak of at least 2000.
        return ok && maxVolume > 1 ? 1 : 0;
    }

    private static void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Exception e) {
            }
            recorder = null;
        }
        isRecording = false;
    }
}
