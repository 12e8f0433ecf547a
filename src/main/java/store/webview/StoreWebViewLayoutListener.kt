/*
 * Called on every global layout pass of the observed view tree; it calls hideFooter(false)
 * whenever the activity reports the keyboard as shown.
 */
package store.webview

import android.view.ViewTreeObserver
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

class StoreWebViewLayoutListener(private val activity: StoreWebViewActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        if (activity.isKeyboardShown()) {
            activity.hideFooter(false)
        }
    }
}
