package app.io;

/**
 * A view that can be shown, hidden and reloaded, and that reports its title, URL and path.
 */
public interface BrowserView extends BaseView, ContentSource {
    void hide();

    boolean isVisible();

    void show();

    String getTitle();

    String getUrl();

    String getPath();

    void reload();

    void setUrl(String url);

    void seekTo(long position);
}
