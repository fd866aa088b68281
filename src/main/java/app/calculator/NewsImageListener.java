/*
 * Hides a news item's progress bar once its image load ends, whether or not a bitmap arrived.
 */
package app.calculator;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.oldmanphone.News;

public class NewsImageListener implements ImageLoader.LoadListener {
    public final News news;
    public final ProgressBar progressBar;
    public final ImageView imageView;

    public NewsImageListener(News news, ImageView imageView, ProgressBar progressBar) {
        this.news = news;
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    /**
     * Called from ImageLoader.onPostExecute on the UI thread; bitmap is null when the load failed.
     */
    @Override
    public void onLoaded(Bitmap bitmap) {
        // ImageLoader has shown the image (a failed load keeps the layout's placeholder).
        progressBar.setVisibility(View.GONE);
    }
}
