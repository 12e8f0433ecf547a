// Stand-in for Chromium base's ThreadUtils (renamed jp.welvimex.chromium.base, part of the
// Chromium-based renderer, not served): runs tasks on the main (UI) thread.
package jp.welvimex.chromium.base;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {}

    /** Runs the task now when on the UI thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
