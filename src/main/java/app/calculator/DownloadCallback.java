/*
 * Stores the Activity given at construction for the DownloadTask listener methods to report to.
 */
package app.calculator;

import android.app.Activity;

/**
 * Listener of a DownloadTask; holds the activity the finished download reports to.
 */
public class DownloadCallback implements DownloadTask.DownloadListener {
    public Activity activity;

    public DownloadCallback(Activity activity) {
        this.activity = activity;
    }
}
