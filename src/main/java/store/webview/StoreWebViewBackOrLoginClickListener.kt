/*
 * Handles the store web view's back button: ACTION_BACK steps back in history, and any other
 * action value, not only ACTION_LOGIN, loads the login URL for the activity.
 */
package store.webview

import android.view.View
import com.talbeza.android.publus.common.AppURLs
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

internal class StoreWebViewBackOrLoginClickListener(private val activity: StoreWebViewActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (action) {
            ACTION_BACK -> {
                activity.webView.goBack()
                // Checked after goBack, so the button turns off once the page just reached has no
                // earlier history.
                if (!activity.webView.canGoBack()) {
                    activity.backButton.isEnabled = false
                }
            }
            else -> {
                val login = AppURLs.WebView.LOGIN.getURL(activity)
                activity.webView.loadUrl(login.toString())
            }
        }
    }

    companion object {
        const val ACTION_BACK = 0
        const val ACTION_LOGIN = 1
    }
}
