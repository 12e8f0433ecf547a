/*
 * Singleton that acts as the app's Clock, writes debug log lines and tears down a WebView.
 * closeWebView does its cleanup at once and defers its last step to the activity's main looper.
 */
package sdk.util

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.view.ViewConfiguration
import android.webkit.WebView
import app.error.Clock
import app.error.ContentListener
import java.util.Date
import jp.omni7.sevennet_br.R

object SdkHelper : Clock {
    var instance: SdkHelper? = null
    val attrs = intArrayOf(
        R.attr.sc_border_width,
        R.attr.sc_checked_text_color,
        R.attr.sc_corner_radius,
        R.attr.sc_tint_color
    )

    fun closeWebView(activity: Activity, webView: WebView) {
        webView.stopLoading()
        activity.unregisterForContextMenu(webView)
        webView.webChromeClient = null
        webView.removeAllViews()
        // The posted task runs on the main thread after the system zoom-controls timeout plus 100
        // ms, so it always comes after the cleanup above.
        Handler(activity.mainLooper).postDelayed(ContentListener(webView, 2), ViewConfiguration.getZoomControlsTimeout() + 100L)
    }

    /**
     * A new Date each call, so the clock reads the system time at the moment it is asked.
     */
    override fun currentDate(): Date = Date()

    fun logCookie(label: String) {
        // Only the tag is built; nothing is written.
        "CookieLog:$label"
    }

    fun log(source: Any, message: String) {
        // The tag is "EbookSDK:" plus the source's full class name; a String source gives
        // "EbookSDK:java.lang.String".
        Log.println(Log.DEBUG, "EbookSDK:${source.javaClass.name}", message)
    }
}
