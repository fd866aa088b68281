/*
 * Runs an app update in one pass and then finishes. onCreate fails at once when AppSettings.isBusy
 * is set or no apk path is known. Otherwise checkPermissions and the two result callbacks loop
 * through the storage permission request (code 1), the install-sources screen (code 10) and the
 * settings screens (codes 20 and 30) until handleUpdateResult is called with "ok" or "fail". On
 * "ok", an apk already in the cache is installed directly when its version and signature match;
 * otherwise a DownloadTask is started, and AppSettings.isBusy stays set only on that path.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.io.SettingsStore;
import app.calculator.AppSettings;
import app.calculator.DownloadCallback;
import app.calculator.DownloadTask;
import app.calculator.ContactHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks storage permission and, on API 26 and above, the right to install packages. Then it
 * installs or downloads the apk named by AppSettings.updateApkPath, and finishes itself.
 */
public class Update extends Activity {
    /**
     * Shown while the "ok" path works and hidden again just before the activity finishes.
     */
    public TextView statusText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        this.statusText = (TextView) findViewById(R.id.textView1);
        this.statusText.setVisibility(View.INVISIBLE);
        // isBusy is set by handleUpdateResult on the "ok" path. While it is set, a second update
        // just finishes after the 1 ms delay.
        if (AppSettings.isBusy) {
            handleUpdateResult("fail");
        } else if (TextUtils.isEmpty(AppSettings.updateApkPath)) {
            handleUpdateResult("fail");
        } else {
            checkPermissions();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is consumed and ignored, so only handleUpdateResult's delayed finish closes this
        // screen.
        return true;
    }

    public final void checkPermissions() {
        if (VERSION.SDK_INT >= 23) {
            boolean result = true;
            ArrayList<String> permissionList = new ArrayList<String>();
            String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(permission);
                }
            }
            // Missing permissions are requested with code 1 and the method stops.
            // onRequestPermissionsResult calls it again after everything has been granted.
            if (permissionList.size() != 0) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
                result = false;
            }
            if (!result) {
                return;
            }
        }
        // Below API 26 there is no per-app install permission, so the update goes straight to the
        // "ok" path.
        if (VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls()) {
            handleUpdateResult("ok");
            return;
        }
        Intent intent = new Intent();
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.setAction("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        // Opens the system screen for this package. On return, onActivityResult with request code
        // 10 checks the permission again.
        startActivityForResult(intent, 10);
    }

    public final void handleUpdateResult(String action) {
        // "fail" finishes after 1 ms. The "ok" path raises this to 2000 ms, whatever branch it
        // took.
        int delayTime = 1;
        if ("ok".equals(action)) {
            this.statusText.setVisibility(View.VISIBLE);
            // Strings, storage and message boxes on this path use ContactHelper.activity rather
            // than this activity.
            Activity activity = ContactHelper.activity;
            View progressView = this.statusText;
            // Set before any branch runs. Each branch that starts no download resets it to false,
            // so only the download branch leaves it set.
            AppSettings.isBusy = true;
            // Full URL is app_url followed by updateApkPath.
            String apkUrl = activity.getString(R.string.app_url) + AppSettings.updateApkPath;
            download:
            {
                File downloadDir;
                File apkFile;
                // The download only goes ahead when external storage reports "mounted" and the URL
                // ends in ".apk". Otherwise apkFile stays null and the no-storage message is
                // shown.
                if (Environment.getExternalStorageState().equalsIgnoreCase("mounted")
                        && apkUrl.substring(apkUrl.length() - 4).equals(".apk")) {
                    downloadDir = new File(activity.getExternalCacheDir(), "Download");
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs();
                    }
                    // The name keeps its leading slash. For a URL ending in "/app-2.apk" the name
                    // is "/app-2.apk", which File resolves under downloadDir.
                    String fileName = apkUrl.substring(apkUrl.lastIndexOf("/"));
                    apkFile = new File(downloadDir, fileName);
                    if (apkFile.exists()) {
                        // install an already downloaded apk directly when it has the expected version
                        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 1);
                        if (packageInfo != null) {
                            // getLongVersionCode is used from API 28. Older releases only have the
                            // int versionCode field.
                            long versionCode = VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode()
                                    : packageInfo.versionCode;
                            String expectedVersion = AppSettings.updateVersionCode;
                            // An empty expected version counts as 0. With an expected version of
                            // "57", an archive of version 57 with a matching signature is
                            // installed, while version 56 falls through to a new download.
                            if (versionCode == Long.parseLong(TextUtils.isEmpty(expectedVersion) ? "0" : expectedVersion)
                                    && hasSameSignature(activity, apkFile)) {
                                if (progressView.getVisibility() == View.VISIBLE) {
                                    progressView.setVisibility(View.GONE);
                                }
                                // Nothing is downloaded on this path, so a later update may run
                                AppSettings.isBusy = false;
                                SettingsStore.installApk(activity, apkFile);
                                // Leaves the block without downloading. delayTime is still set to
                                // 2000 after the block.
                                break download;
                            }
                        }
                    }
                } else {
                    downloadDir = null;
                    apkFile = null;
                }
                if (apkFile == null) {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                    ContactHelper.showMessageBox(activity, activity.getString(R.string.MessageTitle), activity.getString(R.string.nosdcardfordonwload), "", "", 1, "", 0);
                    AppSettings.isBusy = false;
                } else if (ContactHelper.getNetworkType(null) >= 0) {
                    // The file is downloaded into the same cache Download folder that was checked
                    // above, and DownloadCallback is given the activity to report to.
                    SettingsStore.downloadTask = new DownloadTask(downloadDir.getPath());
                    SettingsStore.downloadTask.listener = new DownloadCallback(activity);
                    SettingsStore.downloadTask.execute(new String[]{apkUrl});
                } else {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                    ContactHelper.showMessageBox(activity, activity.getString(R.string.MessageTitle), activity.getString(R.string.connectionErr), "", "", 1, "", 0);
                    AppSettings.isBusy = false;
                }
            }
            delayTime = 2000;
        }
        // Runs on every outcome, so this activity always finishes on its own once the delay has
        // passed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Update.this.statusText.setVisibility(View.GONE);
                Update.this.finish();
                Update.this.overridePendingTransition(-1, -1);
            }
        }, delayTime);
    }

    /**
     * Returns true only when the archive can be parsed, declares this app's package name, and its
     * set of signatures equals the installed app's non-empty set. Order and duplicates are ignored
     * through the HashSets, and a missing package returns false.
     */
    private static boolean hasSameSignature(Activity activity, File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || installedInfo.signatures == null
                    || !activity.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            Set<Signature> archiveSigs = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSigs = new HashSet<Signature>(Arrays.asList(installedInfo.signatures));
            return !archiveSigs.isEmpty() && archiveSigs.equals(installedSigs);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int length;
        int i;
        // When every permission is granted, checkPermissions runs again to move on to the
        // install-permission step.
        if (requestCode == 1) {
            boolean result = true;
            int grantCount = grantResults.length;
            int grantIndex = 0;
            while (grantIndex < grantCount) {
                if (grantResults[grantIndex] == PackageManager.PERMISSION_DENIED) {
                    result = false;
                    break;
                }
                grantIndex++;
            }
            if (result) {
                checkPermissions();
                return;
            }
            // The update fails only if the system would show a rationale for every permission. If
            // any permission returns false, a message box offers the settings screen instead.
            boolean nomessage = true;
            length = permissions.length;
            i = 0;
            while (i < length) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    nomessage = false;
                    break;
                }
                i++;
            }
            if (nomessage) {
                handleUpdateResult("fail");
            } else {
                ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.WRITE_EXTERNAL_STORAGE_no), getString(R.string.setpermission), "取消", 1, "", 1);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // resultCode is checked before requestCode. A result of 1 opens the app details
            // settings with request code 20, whatever request produced it.
            if (resultCode == 1) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 20);
            } else if (resultCode == 30 || requestCode == 20) {
                checkPermissions();
            } else if (requestCode == 1) {
                handleUpdateResult("fail");
            } else if (requestCode == 10) {
                // Still without the install permission, a message box offering the settings screen
                // is shown with 30. Once it is allowed, the checks run again and reach the "ok"
                // path.
                if (VERSION.SDK_INT >= 26) {
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        ContactHelper.showMessageBox(this, getString(R.string.MessageTitle), getString(R.string.APP_INSTALL), getString(R.string.setpermission), "取消", 1, "", 30);
                    } else {
                        checkPermissions();
                    }
                }
            } else if (requestCode == 30) {
                handleUpdateResult("fail");
            }
        } catch (Exception e) {
        }
    }
}
