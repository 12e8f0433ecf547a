/*
 * Static error logging under the fixed tag "Mars", which passes the throwable to
 * `android.util.Log.e`.
 */
package logging;

/**
 * Error log of the reader engines.
 */
public final class Log {
    private static final String TAG = "Mars";

    private Log() {
    }

    public static void error(Throwable e, String message) {
        android.util.Log.e(TAG, message, e);
    }
}
