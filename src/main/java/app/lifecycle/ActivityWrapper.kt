package app.lifecycle

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.error.DownloadListener2
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import jp.omni7.sevennet_br.R

/**
 * Exposes the activity as a host; its lifecycle callbacks do nothing.
 */
class ActivityWrapper(activity: GenericPublusApplicationActivity) : ActivityHost {
    override val activity = activity

    companion object {
        // Runs the init task for the given wrapper on the main thread.
        @JvmStatic
        fun postToMainThread(wrapper: ActivityWrapper) {
            // Posting through the main looper lets any thread call this; the task runs on a later
            // main-loop turn.
            Handler(Looper.getMainLooper())
                .post(DownloadListener2(1, wrapper, null))
        }

        /** Tells the user that the logout seen in the store pages went through. */
        @JvmStatic
        fun showLogoutSuccessToast(wrapper: ActivityWrapper) {
            Toast.makeText(wrapper.activity, R.string.store_toast_logout_success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onSaveInstanceState(outState: Bundle?) {
    }

    override fun onDestroy() {
    }
}
