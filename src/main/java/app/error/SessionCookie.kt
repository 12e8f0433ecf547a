/*
 * Holds the target URI, device info and expiry of the app's cookies, and formats cookie strings;
 * uri returns the same value as url.
 */
package app.error

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The cookies the app sets for the server at url: the device information, valid until expires.
 */
class SessionCookie(val url: URI, val deviceInfo: EbookDeviceInfo, val expires: Date) {
    val uri: URI get() = url

    fun toCookieString(key: String, value: String, expires: String): String =
            "$key=$value; expires=$expires; path=/"

    companion object {
        @JvmField
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }
}
