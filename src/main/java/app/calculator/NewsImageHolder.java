package app.calculator;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.oldmanphone.News;

public class NewsImageHolder implements ImageLoader.LoadListener {
    public final News news;
    public final ProgressBar progressBar;
    public final ImageView imageView;

    public NewsImageHolder(News news, ImageView imageView, ProgressBar progressBar) {
        this.news = news;
        this.imageView = imageView;
        this.progressBar = progressBar;
    }
}
