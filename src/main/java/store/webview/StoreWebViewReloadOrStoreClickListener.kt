/*
 * Handles the store web view's reload button: action 0 reloads the current page, and any other
 * value loads the store URL built for the activity instead.
 */
package store.webview

import android.view.View
import com.talbeza.android.publus.common.AppURLs
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

internal class StoreWebViewReloadOrStoreClickListener(private val activity: StoreWebViewActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            ACTION_RELOAD -> {
                activity.webView.reload()
            }
            else -> {
                val store = AppURLs.WebView.STORE.getURL(activity)
                activity.webView.loadUrl(store.toString())
            }
        }
    }

    companion object {
        private val ACTION_RELOAD = 0
    }
}
