/*
 * Holds process-wide state as plain static fields that screens, receivers and services read and
 * write directly, with no locking; each field starts from the value written here whenever the
 * process starts. The two lookup methods turn stored settings into a font size and a background
 * drawable, and fall back to defaults when a setting is missing or is not a number.
 */
package app.calculator;

import com.example.oldmanphone.R;

import app.io.SettingsStore;

/**
 * App-wide state shared by the screens, receivers and services (static fields only).
 */
public class AppSettings {
    /* 缓存目录（Imagecut 写 imagecuttmp.jpg，BookAdd 读） */
    public static String cacheDir;
    /* files/photo：桌面背景图 screenimgae.jpg */
    public static String photoDir;
    /* files/voice：录音 */
    public static String voiceDir;
    /* files/appicon */
    public static String appIconDir;
    /* files/connact：联系人头像 */
    public static String contactPhotoDir;
    /* 广告 SDK 已初始化 */
    public static boolean adSdkReady = false;
    /* 网络类型 -1 无网络 1 WIFI 2 移动 3 其他 */
    public static int networkType = 0;
    /* 未读系统消息标记 */
    public static int unreadInfo = 0;
    /* 未读短信标记 */
    public static int unreadSms = 0;
    /* 未接来电计数 */
    public static int missedCalls = 0;
    /* 桌面内容已改变，需要刷新 */
    public static boolean desktopChanged = false;
    /* 正在处理，返回键暂不响应 */
    public static boolean taskRunning = false;
    /* 背景已改变 */
    public static int backgroundChanged = 0;
    /* 语音朗读可用 */
    public static boolean speechAvailable = false;
    /* MainActivity 在前台 */
    public static boolean mainInForeground = false;
    public static boolean screenLocked = false;
    /* 正在定位 */
    public static boolean locating = false;
    /* 正在下载更新 */
    public static boolean isBusy = false;
    /* 正在检查更新 */
    public static boolean isChecking = false;
    /* 有新版本时为 "Y" */
    public static String updateFlag = "";
    public static String updateContent = "";
    /* 新版本 apk 文件名 */
    public static String updateApkPath = "";
    public static String updateVersionCode = "";
    /* 本机版本名 */
    public static String localVersion = "";

    /* 字体大小（设置 24，默认 20）加上偏移 */
    public static int getTextSize(int delta) {
        // Setting 24 holds the base size as text, and a missing or non-numeric value leaves 20 in
        // place: setting "28" with delta 4 gives 32, a bad value with delta 4 gives 24.
        int size = 20;
        try {
            size = Integer.parseInt(SettingsStore.getSetting(24));
        } catch (Exception e) {
        }
        return size + delta;
    }

    /**
     * Six colour schemes with three drawables each; the row is the scheme minus one and
     * getBackgroundResource picks the column.
     */
    private static final int[][] BACKGROUNDS = {
            {R.drawable.bgcolor_1_0, R.drawable.bgcolor_1_1, R.drawable.bgcolor_1_2},
            {R.drawable.bgcolor_2_0, R.drawable.bgcolor_2_1, R.drawable.bgcolor_2_2},
            {R.drawable.bgcolor_3_0, R.drawable.bgcolor_3_1, R.drawable.bgcolor_3_2},
            {R.drawable.bgcolor_4_0, R.drawable.bgcolor_4_1, R.drawable.bgcolor_4_2},
            {R.drawable.bgcolor_5_0, R.drawable.bgcolor_5_1, R.drawable.bgcolor_5_2},
            {R.drawable.bgcolor_6_0, R.drawable.bgcolor_6_1, R.drawable.bgcolor_6_2}};

    /* 设置 14 的配色（1-6，默认 1）中第 column 列的背景 */
    public static int getBackgroundResource(int column) {
        int scheme = 1;
        try {
            scheme = Integer.parseInt(SettingsStore.getSetting(14));
        } catch (Exception e) {
        }
        // Schemes outside 1 to 6, such as 0 or 7, fall back to scheme 1; the column wraps, so
        // column 4 and column -4 both give index 1.
        if (scheme < 1 || scheme > BACKGROUNDS.length) scheme = 1;
        return BACKGROUNDS[scheme - 1][Math.abs(column) % 3];
    }

    /* 紧急号码 */
    public static String[] getEmergencyNumbers() {
        // A new array is built on each call, so a caller that changes it does not affect the next
        // caller.
        return new String[]{"110", "119", "120", "122", "112", "999"};
    }
}
