/*
 * Handles the logout HTTP response. Any status other than 200 or 204, or a transport failure,
 * shows the logout error dialog. On success it reads tracking_id from the cookies of the
 * configured URL and posts cookie work to the main thread. It then opens the delete-account web
 * page for a result.
 */
package app.setting.listener

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.talbeza.android.publus.setting.SettingFragment
import com.talbeza.android.publus.setting.SettingWebViewActivity
import jp.omni7.sevennet_br.R
import app.error.DownloadListener2
import net.CookieTrackingTask
import app.error.EbookCookieManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogoutResponseCallback(private val fragment: SettingFragment) : Callback<Void>{
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.code() != 200 && response.code() != 204) {
            SettingFragment.showLogoutErrorDialog(fragment)
            return
        }

        val cookieManager = EbookCookieManager.getInstance()
        val config = cookieManager.config
        // With no config, trackingId is null and the task is built with null.
        val trackingId = if (config != null) cookieManager.parseCookies(config.url)["tracking_id"] else null
        val trackingTask = CookieTrackingTask(cookieManager, trackingId)
        val webViewCookie: CookieManager = cookieManager.webViewCookies
        // Posting to the main looper runs the cookie work on the UI thread, whatever thread
        // delivers this callback.
        Handler(Looper.getMainLooper()).post(DownloadListener2(0, webViewCookie, trackingTask))

        // The context!! calls throw if the fragment has been detached by the time the response
        // arrives.
        val path = fragment.context!!.getString(R.string.pref_path_delete_account)
        val intent = SettingWebViewActivity.createIntent(fragment.context!!, path, SettingWebViewActivity.Companion.SettingScreen.DELETE_ACOUNT)
        fragment.startActivityForResult(intent, SettingFragment.RequestCode.OPEN_DELETE_ACCOUNT_WEBVIEW.rawValue)
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        SettingFragment.showLogoutErrorDialog(fragment)
    }
}
