/*
 * Adapts an activity to ActivityHost with empty lifecycle overrides. A static helper queues a
 * DownloadListener2 built for a wrapper onto the main thread's message queue.
 */
package app.lifecycle

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.error.DownloadListener2
import com.talbeza.android.publus.common.GenericPublusApplicationActivity

class ActivityWrapper(activity: GenericPublusApplicationActivity) : ActivityHost {
    override val activity = activity

    companion object {
        // Runs the init task for the given wrapper on the main thread.
        @JvmStatic
        fun postToMainThread(wrapper: ActivityWrapper) {
            // The runnable is only queued here and runs later on the main looper, not inside this
            // call.
            Handler(Looper.getMainLooper())
                .post(DownloadListener2(1, wrapper, null))
        }
    }

    /**
     * This empty override replaces the interface default, so onCreate2 is never reached for this
     * class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    override fun onDestroy() {
    }
}
