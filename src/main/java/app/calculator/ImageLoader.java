/*
 * Runs the download and decode in doInBackground, returning the bitmap or null on any failure.
 * onPostExecute, on the UI thread, shows a non-null bitmap and always calls listener if one has
 * been set.
 */
package app.calculator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image into cacheDir (named by the md5 of its url), shows it in imageView and tells
 * the listener. A cached copy is used unless refresh is set.
 */
public class ImageLoader extends AsyncTask<String, Integer, Bitmap> {
    public ImageView imageView;
    public String cacheDir;
    public boolean refresh;
    public LoadListener listener;

    public interface LoadListener {
        void onLoaded(Bitmap bitmap);
    }

    public ImageLoader(ImageView imageView, String cacheDir, boolean refresh) {
        this.imageView = imageView;
        this.cacheDir = cacheDir;
        this.refresh = refresh;
    }

    @Override
    public Bitmap doInBackground(String... url) {
        try {
            File file = new File(cacheDir, ContactHelper.md5(url[0]));
            if (refresh || !file.exists()) {
                file.getParentFile().mkdirs();
                // The bytes go to a .tmp file that is renamed only after the whole body is read,
                // so a broken download never sits under the cache name and a failed refresh leaves
                // the earlier copy in place.
                File tmp = new File(cacheDir, file.getName() + ".tmp");
                InputStream in = new URL(url[0]).openStream();
                FileOutputStream out = new FileOutputStream(tmp);
                byte[] buf = new byte[4096];
                int count;
                while ((count = in.read(buf)) > 0) {
                    out.write(buf, 0, count);
                }
                in.close();
                out.close();
                tmp.renameTo(file);
            }
            // Decoding from the file, not the stream, means a cached image and a fresh one load
            // the same way.
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
        if (listener != null) listener.onLoaded(bitmap);
    }
}
