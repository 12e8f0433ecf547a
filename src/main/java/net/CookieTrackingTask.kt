/*
 * Whatever boolean the cookie removal reports, onResult sets the tracking cookies again with the
 * id captured at construction, which may be null.
 */
package net

import app.error.EbookCookieManager

/**
 * Runs once the web view cookies have been removed: sets the device information cookies again,
 * with the tracking id that was read before the removal (none when null).
 */
class CookieTrackingTask(private val cookieManager: EbookCookieManager, private val trackingId: String?) : EbookCookieManager.BooleanCallback {
    override fun onResult(isAllowed: Boolean) {
        cookieManager.setTrackingCookies(trackingId)
    }
}
