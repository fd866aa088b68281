/*
 * Sets DbHelper.dbPath to the app's files directory at process start, then initialises the ad SDK
 * when setting 31 is "1".
 */
package com.example.oldmanphone;

import android.app.Application;

import app.io.SettingsStore;
import app.calculator.DbHelper;
import app.calculator.ContactHelper;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DbHelper.dbPath = getFilesDir().getPath();
        String s = SettingsStore.getSetting(31);
        if (s.equals("1")) {
            ContactHelper.initAdSdk(getBaseContext());
        }
    }
}
