/*
 * Downloads one link into saveDir on a background thread, with an ongoing notification while bytes
 * are copied. doInBackground returns the saved path, or null after an I/O failure. onPostExecute
 * then installs the file through SettingsStore when its name ends in .apk, or shows a failure
 * message. Every path clears AppSettings.isBusy. listener must be a DownloadCallback because
 * onPostExecute casts it to reach its activity, and ContactHelper.activity must be set for the
 * notification.
 */
package app.calculator;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import app.io.SettingsStore;

import com.example.oldmanphone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Object, Integer, Object> {
    public DownloadListener listener;
    public String saveDir;
    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;
    @Override
    public Object doInBackground(Object[] params) {
        // Only the first element is used, and the params array must really be a String[] for the
        // cast to succeed.
        String link=((String[]) params)[0];
        int count;
        String filepath=null;
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // The file name is everything from the link's last slash, so a link ending in
            // /a/app.apk saved under dir becomes dir/app.apk.
            filepath=saveDir+link.substring(link.lastIndexOf("/"),link.length());
            int pos=filepath.lastIndexOf("/");
            String folder=filepath.substring(0,pos);
            File f=new File(folder);
            if(!f.exists()) {
                f.mkdirs();
            }
            // An older file of the same name is removed, and the new one is written without
            // appending.
            f=new File(filepath);
            if(f.exists())
                f.delete();
            URL url = new URL(link);
            connection = (HttpURLConnection) url.openConnection();
            connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(filepath,false);
            byte data[] = new byte[1024];
            showProgressNotification();
            // Copies 1 KB at a time until read reports the end of the stream.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            }
            input.close();
            output.close();
            // The manager and builder are dropped after success, so a later
            // showProgressNotification builds them again.
            if(notificationManager!=null) {
                notificationManager.cancelAll();
                notificationManager=null;
                notificationBuilder=null;
            }
            return filepath;
        } catch (IOException e) {
            e.printStackTrace();
            if(notificationManager!=null)
                notificationManager.cancelAll();
        } finally {
            // Closes what a failure left open, and the connection; closing twice does nothing
            try { if (input != null) input.close(); } catch (IOException e) { }
            try { if (output != null) output.close(); } catch (IOException e) { }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        String path=(String)result;
        if(path!=null) {
            DownloadCallback callback = (DownloadCallback) listener;
            // Only paths ending in .apk are handed to installApk; any other file is left in place.
            if (!path.equals("") && path.substring(path.length() - 4).equals(".apk")) {
                // The download is over, so a later update may run
                AppSettings.isBusy = false;
                SettingsStore.installApk(callback.activity, new File(path));
            } else
                AppSettings.isBusy = false;
        } else {
            Activity activity = ((DownloadCallback) listener).activity;
            ContactHelper.showMessageBox(activity, activity.getString(R.string.MessageTitle), activity.getString(R.string.downloadfail), "", "", 1, "", 0);
            AppSettings.isBusy = false;
        }
    }

    public interface DownloadListener {
    }

    public DownloadTask(String dir)
    {
        this.saveDir=dir;
    }
    /**
     * Builds the manager, the low-importance "update" channel on API 26 and above, and the builder
     * only once. It posts under id getClass().hashCode() + 1, so repeated calls replace one
     * notification. Any failure is ignored and the download continues without it.
     */
    public final void showProgressNotification() {
        try {
            if(notificationManager==null) {
                notificationManager = (NotificationManager) ContactHelper.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= 26) notificationManager.createNotificationChannel(new android.app.NotificationChannel("update", ContactHelper.activity.getString(R.string.updating), NotificationManager.IMPORTANCE_LOW));
                notificationBuilder = new NotificationCompat.Builder(ContactHelper.activity, "update");
            }
            Bitmap image = BitmapFactory.decodeResource(ContactHelper.activity.getResources(), R.drawable.ic_launcher);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_launchersmall)//小图标状态栏上显示的小图标
                    .setLargeIcon(image)
                    .setContentTitle(ContactHelper.activity.getString(com.example.oldmanphone.R.string.app_name))//内容标题
                    .setContentText(ContactHelper.activity.getString(R.string.updating))//内容文字
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis());

            notificationManager.notify(getClass().hashCode() + 1, notificationBuilder.build());
        }catch (Exception e){}
    }
}
