/*
 * Handles a confirmation dialog's button and also serves as the Retrofit callback of the call that
 * button starts. onClick enqueues the logout call with this object as its Callback, so onResponse
 * or onFailure runs later. Both hand their UI work to the main looper. A 200 or 204 response posts
 * the cookie step and then the logout. Any other code, or a failed call, only shows the logout
 * error dialog.
 */
package app.rental.expiry

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import app.error.DownloadListener2
import app.error.EbookCookieManager
import com.talbeza.android.publus.setting.SettingFragment
import net.CookieTrackingTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * OK button of a confirmation dialog; [kind] names the dialog. Kind 1 is the settings screen's
 * logout confirmation: the server session is ended (LogoutApiService), the web view cookies are
 * reset as LogoutResponseCallback does, then the session is wiped and the login screen opens
 * (SettingFragment.logout).
 */
class AsyncTaskLogTarget(private val target: Any, private val kind: Int) : DialogInterface.OnClickListener, Callback<Void> {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Any kind other than 1 does nothing, so no callback ever follows.
        when (kind) {
            1 -> SettingFragment.getLogoutConfiguration().logoutApi.value.logout().enqueue(this)
        }
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // The cast throws ClassCastException when target is not a SettingFragment.
        val fragment = target as SettingFragment
        // Only 200 and 204 count as success; a 401 or 500, for example, shows the error dialog and
        // returns before fragment.logout runs.
        if (response.code() != 200 && response.code() != 204) {
            // Posting to the main looper keeps dialog work on the UI thread, whichever thread
            // delivered the callback.
            Handler(Looper.getMainLooper()).post { SettingFragment.showLogoutErrorDialog(fragment) }
            return
        }
        val cookieManager = EbookCookieManager.getInstance()
        // tracking_id is read from the cookies of the configured URL; without a config the id
        // passed on is null.
        val trackingId = cookieManager.config?.let { cookieManager.parseCookies(it.url)["tracking_id"] }
        // Both posts go to the same main looper, which runs them in order, so this cookie step
        // always finishes before fragment.logout starts.
        Handler(Looper.getMainLooper()).post(DownloadListener2(0, cookieManager.webViewCookies, CookieTrackingTask(cookieManager, trackingId)))
        Handler(Looper.getMainLooper()).post { fragment.logout() }
    }

    /**
     * A network failure is treated like a rejected response: the error dialog is shown and the
     * session is left in place.
     */
    override fun onFailure(call: Call<Void>, t: Throwable) {
        Handler(Looper.getMainLooper()).post { SettingFragment.showLogoutErrorDialog(target as SettingFragment) }
    }
}
