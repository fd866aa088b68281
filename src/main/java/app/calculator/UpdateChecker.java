/*
 * Runs the version check against the server and turns its reply rows into a result code for the
 * static callback. checkUpdate reads the installed versionCode, sends it, and on reply compares it
 * with the server's code. isChecking stays true from the request until either listener method
 * runs. The callback must be set before the reply arrives, or the outcome goes unheard.
 */
package app.calculator;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.example.oldmanphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Asks the server for the current version. Reply: row 0 the status, row 1 = versionCode,
 * versionName, apk path (relative to app_url), update text. When that versionCode is above the
 * installed one it fills AppSettings.update* and reports 1; otherwise 0; a failure reports -1 and
 * the error text.
 */
public class UpdateChecker {
    public static ResultCallback callback;
    public ServerRequest task;

    public interface ResultCallback {
        void onResult(int result, String errorInfo);
    }

    public void checkUpdate(Activity activity) {
        long installed = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; earlier releases have just the int
            // versionCode. If the lookup fails, installed stays 0, so any server code above 0
            // counts as newer.
            installed = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
        }
        final long installedCode = installed;
        AppSettings.isChecking = true;
        // A LinkedHashMap keeps the parameters in the order they are put.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("0-action", "getversion");
        params.put("0-version", String.valueOf(installedCode));
        task = new ServerRequest(activity.getString(R.string.app_url));
        task.fetchListener = new ServerRequest.FetchListener() {
            @Override
            public void onSuccess(ArrayList<String[]> results, String resultText) {
                AppSettings.isChecking = false;
                try {
                    if (!results.get(0)[0].equals("Y")) {
                        report(-1, results.get(0)[1]);
                        return;
                    }
                    String[] version = results.get(1);
                    // Example: with installed code 12, a server "13" gives 13 > 12, so the update
                    // fields are filled and 1 is reported; a server "12" reports 0.
                    if (Long.parseLong(version[0]) > installedCode) {
                        AppSettings.updateVersionCode = version[0];
                        AppSettings.updateApkPath = version[2];
                        AppSettings.updateContent = version[3];
                        AppSettings.updateFlag = "Y";
                        report(1, "");
                    } else {
                        report(0, "");
                    }
                } catch (Exception e) {
                    report(-1, resultText);
                }
            }

            @Override
            public void onFailure(String error) {
                AppSettings.isChecking = false;
                report(-1, error);
            }
        };
        task.params = params;
        task.execute("adhtml_oldmanphone.php");
    }

    private static void report(int result, String errorInfo) {
        if (callback != null) callback.onResult(result, errorInfo);
    }
}
