// Stand-in for Chromium base's ContextUtils (renamed jp.welvimex.chromium.base, part of the
// Chromium-based renderer, not served): holds the application context.
package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

public final class ContextUtils {
    private static Context applicationContext;

    private ContextUtils() {}

    public static void initApplicationContext(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** The name of this process. */
    public static String getProcessName() {
        return Application.getProcessName();
    }
}
