package lib.phone.core;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;

/**
 * Size and clearing of the app's cache folders, for the cache row of the settings screen.
 */
public class CacheHelper {
    /**
     * Set when the settings screen closes while a cache task runs; the count or the clearing then
     * stops at the next file. A new size count starts with it cleared.
     */
    public static boolean isCancelled = false;

    // {bytes of the internal and the mounted external cache dir, the same as readable text}
    public static String[] getCacheInfo(Context context) {
        isCancelled = false;
        long size = getDirSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            size += getDirSize(context.getExternalCacheDir());
        return new String[]{String.valueOf(size), Formatter.formatFileSize(context, size)};
    }

    // Deletes everything inside dir; dir itself stays.
    public static void clearDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (isCancelled)
                return;
            if (file.isDirectory())
                clearDir(file);
            file.delete();
        }
    }

    private static long getDirSize(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null)
            return 0;
        long size = 0;
        for (File file : files) {
            if (isCancelled)
                break;
            size += file.isDirectory() ? getDirSize(file) : file.length();
        }
        return size;
    }
}
