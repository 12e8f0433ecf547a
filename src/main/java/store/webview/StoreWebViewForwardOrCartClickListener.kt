/*
 * Handles the store web view's forward button: action 0 steps forward in history and disables the
 * button once no later page remains, while any other value loads the cart URL.
 */
package store.webview

import android.view.View
import com.talbeza.android.publus.common.AppURLs
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

internal class StoreWebViewForwardOrCartClickListener(private val activity: StoreWebViewActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            ACTION_FORWARD -> {
                activity.webView.goForward()
                if (!activity.webView.canGoForward()) {
                    activity.forwardButton.isEnabled = false
                }
            }
            else -> {
                val cart = AppURLs.WebView.CART.getURL(activity)
                activity.webView.loadUrl(cart.toString())
            }
        }
    }

    companion object {
        private val ACTION_FORWARD = 0
    }
}
