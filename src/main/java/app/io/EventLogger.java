package app.io;

/**
 * Records events as a numeric code with message and detail text.
 */
public interface EventLogger {

    void logEvent(int code, String message, String detail);

    void reset();
}
