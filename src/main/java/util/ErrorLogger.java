/*
 * Writes the throwable, with its stack trace, as a warning under the tag "ErrorLogger".
 */
package util;

import android.util.Log;

/** Logs an error that is handled but worth noting (e.g. a failed close). */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Throwable e) {
        Log.w("ErrorLogger", e);
    }
}
