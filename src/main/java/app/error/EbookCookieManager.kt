/*
 * Bridges java.net cookie handling to the WebView cookie store. get reads cookies from the WebView
 * store and put writes them there, so HTTP requests and WebViews share one set of cookies. The
 * shared instance comes from getInstance, which throws until initialized is set to true. config
 * must be set before setTrackingCookies has any effect. parseCookies turns the stored cookie
 * string for a URI into a name-to-value map, which is used to check the login cookie.
 */
package app.error

import android.os.Handler
import android.os.Looper
import java.net.CookieManager
import java.net.CookieStore
import java.net.URI

/**
 * Cookie handler for HttpURLConnection that keeps its cookies in the WebView cookie store.
 */
class EbookCookieManager : CookieManager(null, null) {

    companion object Holder {
        @JvmField
        var initialized = false

        @JvmField
        var instance: EbookCookieManager? = null

        @JvmStatic
        fun getInstance(): EbookCookieManager = synchronized(this) {
            when {
                !initialized -> throw IllegalStateException("initialize(context) before getInstance()")

                else -> {
                    if (instance == null) {
                        instance = EbookCookieManager()
                    }

                    instance!!
                }
            }
        }
    }

    var config: SessionCookie? = null

    val webViewCookies: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()

    /**
     * Sets the device information cookies, plus the tracking id cookie when one is given.
     */
    fun setTrackingCookies(trackingId: String?) {
        // Returns without writing anything when config is null. Every cookie gets the same
        // formatted expiry, taken from config.
        val model = config ?: return

        val value = SessionCookie.dateFormat.format(model.expires)
        val trackingCookie2 = model.deviceInfo
        val trackingCookies = mapOf("client_id" to trackingCookie2.clientId,
                "client_os" to trackingCookie2.clientOS,
                "client_version" to trackingCookie2.clientVersion.toString(10),
                "client_lang" to trackingCookie2.clientLang,
                "device_id" to trackingCookie2.deviceID,
                "client_os_version" to trackingCookie2.osVersion,
                "device_name" to trackingCookie2.deviceInfo)
                .map { (key, value1) -> model.toCookieString(key, value1, value) }

        val cookies =
                if (trackingId == null) trackingCookies
                else trackingCookies + model.toCookieString("tracking_id",
                        trackingId, SessionCookie.dateFormat.format(model.expires))

        // The list goes through put as a Set-Cookie header, so each value is written to the
        // WebView store and a flush is posted.
        put(model.uri, mapOf("Set-Cookie" to cookies))
    }

    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        when {
            uri == null || requestHeaders == null -> {
                throw IllegalArgumentException()
            }
        }

        // Returns one Cookie header holding the WebView cookie string, or an empty map when the
        // store has nothing for this URI.
        return webViewCookies.getCookie(uri.toString())?.let {
            mapOf("Cookie" to listOf(it))
        } ?: mutableMapOf()
    }

    // Stores each Set-Cookie value in the WebView cookie store and flushes it on the main thread.
    override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
         when {
            uri == null || responseHeaders == null -> {
                throw IllegalArgumentException()
            }

            else -> {
                 // Header names are matched ignoring case, and null values are dropped. One flush
                 // is posted to the main looper for each stored value.
                 responseHeaders.filterKeys { key ->
                     key.equals("Set-Cookie", ignoreCase = true) ||
                             key.equals("Set-Cookie2", ignoreCase = true)
                 }.map { (_, value) -> value }.flatten().filterNotNull().forEach { value ->
                     webViewCookies.setCookie(uri.toString(), value)
                     Handler(Looper.getMainLooper()).post(ContentListener(this, 0))
                 }
            }
        }
    }

    fun parseCookies(uri: URI): Map<String, String> {
        val cookieString = webViewCookies.getCookie(uri.toString())

        // Example: "a=1; login=true; flag" gives {a=1, login=true}. Parts without '=' are skipped,
        // and a later duplicate name replaces an earlier one.
        return cookieString?.split(";")?.map {
            it.trim().split("=").let { entry ->
                val key = entry.getOrNull(0)
                val value = entry.getOrNull(1)

                if (key == null || value == null) {
                    null
                } else {
                     entry[0] to entry[1]
                }
            }
        }?.filterNotNull()?.toMap() ?: mapOf()
    }

    override fun getCookieStore(): CookieStore {
        throw UnsupportedOperationException("EbookCookieManager does not support getCookieStore()")
    }

    interface BooleanCallback {
        fun onResult(isAllowed: Boolean)
    }

}
