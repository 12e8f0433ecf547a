package app.error

import android.webkit.ValueCallback

/**
 * Forwards the WebView cookie-removal result to an optional BooleanCallback when one is set.
 */
class CookieRemovalCallback(val callback: EbookCookieManager.BooleanCallback?): ValueCallback<Boolean> {

    override fun onReceiveValue(result: Boolean?) {
        callback?.onResult(result!!)
    }

}
