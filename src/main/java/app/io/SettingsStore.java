/*
 * Stores numbered settings as rows of the setup table, and gathers helpers for installing an
 * update and for saving and loading photos. getSetting and setSetting share one lock on the class.
 * On every call they open DbHelper.db and create the table if it is missing, so they work on a
 * fresh database. The save methods return either a file path or a content Uri string, and
 * loadDrawable accepts both forms.
 */
package app.io;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import app.calculator.ContactHelper;
import app.calculator.DbHelper;
import app.calculator.DownloadTask;

/**
 * 设置保存在应用的数据库（DbHelper.dbPath/oldmanphone.db）的 setup 表中，按序号存取，未设置的读作 ""。
 */
public class SettingsStore {
    /* 正在进行的更新下载 */
    public static DownloadTask downloadTask;

    /**
     * ID is the setting's number and the primary key, so each number has at most one row.
     */
    private static final String CREATE_SQL = "create table if not exists setup(ID integer primary key,value text)";

    /* 读取第 index 项设置，未设置时返回 "" */
    public static String getSetting(int index) {
        // Reads and writes share the class lock, so calls from different threads run one at a
        // time.
        synchronized (SettingsStore.class) {
            new DbHelper().ensureOpen();
            DbHelper.db.execSQL(CREATE_SQL);
            Cursor cur = DbHelper.db.rawQuery("select value from setup where ID=?", new String[]{String.valueOf(index)});
            String value = "";
            // A missing row and a stored null both read as "", for example getSetting(24) before
            // any font size has been chosen.
            if (cur.moveToFirst() && !cur.isNull(0))
                value = cur.getString(0);
            cur.close();
            return value;
        }
    }

    /* 保存第 index 项设置 */
    public static void setSetting(String value, int index) {
        synchronized (SettingsStore.class) {
            new DbHelper().ensureOpen();
            DbHelper.db.execSQL(CREATE_SQL);
            // insert or replace overwrites the row with the same ID, so saving index 12 twice
            // leaves one row holding the latest value.
            DbHelper.db.execSQL("insert or replace into setup(ID,value) values(?,?)", new Object[]{index, value});
        }
    }

    /* 调用系统安装程序安装 apk */
    public static void installApk(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /* 照片存入相册的 Pictures 目录（API 29 以下），返回文件路径，失败返回 null */
    public static String saveBitmapLegacy(Context context, Bitmap bitmap, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String path = ContactHelper.saveBitmap(bitmap, dir.getPath(), name);
        if (path != null)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        return path;
    }

    /* 照片通过 MediaStore 存入相册（API 29 起），返回内容 Uri 字符串，失败返回 null */
    public static String saveBitmap(Context context, Bitmap bitmap, String name) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from API 29, which is why this path needs API 29 or later.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert means the media store refused the entry, and null is returned as
            // failure.
            if (uri == null) return null;
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return uri.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /* 按文件路径或内容 Uri 读出图片，失败返回 null */
    public static Drawable loadDrawable(Context context, String pathOrUri) {
        try {
            Bitmap bitmap;
            // Strings starting with content: or file: go through the content resolver; anything
            // else is read as a plain file path. This matches the results of the two save methods.
            if (pathOrUri.startsWith("content:") || pathOrUri.startsWith("file:")) {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(pathOrUri));
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } else {
                bitmap = BitmapFactory.decodeFile(pathOrUri);
            }
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        }
    }
}
