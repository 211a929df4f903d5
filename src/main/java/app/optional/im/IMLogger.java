package app.optional.im;

import timber.log.Timber;

/**
 * The core's log, through Timber.
 */
public class IMLogger {
    private static final String TAG = "IMLogger";
    /**
     * Volatile, so a change made on one thread is seen by logging on others.
     */
    private static volatile boolean debug;

    public static void setDebug(boolean debug) {
        IMLogger.debug = debug;
    }

    /**
     * Only while debug is on (setLogOpen).
     */
    public static void log(String msg) {
        if (debug) {
            Timber.tag(TAG).d(msg);
        }
    }

    /**
     * Always logged, whatever the debug flag.
     */
    public static void info(String msg) {
        Timber.tag(TAG).i(msg);
    }
}
