/*
 * Performs one of two jobs chosen by kind. Kind 0 removes all WebView cookies and reports the
 * result to an optional BooleanCallback. Any other value refreshes the login session of an
 * ActivityWrapper's activity and then runs an optional function.
 */
package app.error

import android.webkit.CookieManager
import app.device.DeviceInfo
import app.lifecycle.ActivityWrapper
import app.rental.expiry.SessionState
import app.sync.SyncScheduler
import com.talbeza.android.publus.common.GenericPublusApplicationActivity

class DownloadListener2(val kind: Int, val target: Any, val callback: Any?): Runnable {

    override fun run() {
        when (kind) {
            0 -> clearCookies()
            else -> refreshSession()
        }
    }

    private fun clearCookies() {
        val cookieManager = target as CookieManager
        val allowedCallback = callback as EbookCookieManager.BooleanCallback?
        cookieManager.removeAllCookies(CookieRemovalCallback(allowedCallback))
    }

    private fun refreshSession() {
        val wrapper = target as ActivityWrapper
        val function = callback as (() -> Unit)?

        val activity: GenericPublusApplicationActivity = wrapper.activity
        activity.currentLoginIndividuationId = DeviceInfo.getLoginLocalId(activity)

        // Sync is cancelled before the session is marked active and started again afterwards, so
        // the new run starts with the active state.
        SyncScheduler.cancel()
        val state = SessionState.getInstance()
        synchronized(state) {
            state.active = true
        }
        SyncScheduler.start(wrapper.activity)

        function?.invoke()
    }

}
