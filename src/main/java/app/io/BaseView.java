package app.io;

/**
 * Supertype of BrowserView.
 */
public interface BaseView {
}
