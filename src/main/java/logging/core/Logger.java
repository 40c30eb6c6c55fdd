package logging.core;

import timber.log.Timber;

/**
 * Static logging front end of the app. Every message goes through Timber, so it reaches
 * whichever trees the application planted (debug tree or crash reporting).
 */
public final class Logger {

    private Logger() {
    }

    /** Debug message; with args the message is a format string. */
    public static void debug(String message, Object... args) {
        // With no args, Timber logs the message as written.
        Timber.d(message, args);
    }

    public static void debug(String message, Throwable t) {
        // Timber takes the throwable first, while these methods take the message first.
        Timber.d(t, message);
    }

    public static void debug(Throwable t) {
        Timber.d(t);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void warn(String message, Throwable t) {
        Timber.w(t, message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void error(String message, Throwable t) {
        Timber.e(t, message);
    }

    /** Error logged under the given tag instead of the caller's. */
    public static void error(String tag, String message, Throwable t) {
        // The tag applies to this one call only.
        Timber.tag(tag).e(t, message);
    }

    public static void error(Throwable t) {
        // Logged as the throwable's stack trace, with no message.
        Timber.e(t);
    }
}
