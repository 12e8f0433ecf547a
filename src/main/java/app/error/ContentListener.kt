/*
 * Runs one of four main-thread jobs on an untyped target, chosen by kind. Kind 0 flushes the
 * cookies of an EbookCookieManager, and 1 sends a LauncherActivity to the bookshelf or the login
 * screen. Kind 2 detaches and destroys a WebView, and any other value dismisses and removes a
 * SplashScreenFragment. The target must have the type its kind expects, or the cast throws
 * ClassCastException. EbookCookieManager.put posts this with kind 0 after it stores each cookie.
 */
package app.error

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.FragmentManager
import app.bookshelf.series.AppFiles
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.activity.LauncherActivity
import com.talbeza.android.publus.login.LoginWebViewActivity
import com.talbeza.android.publus.store.activity.SplashScreenFragment
import java.net.URI

class ContentListener(val target: Any, val kind: Int): Runnable {

    override fun run() {
        when (kind) {
            0 -> flushCookies()
            1 -> openStartScreen()
            2 -> destroyWebView()
            else -> dismissSplash()
        }
    }

    private fun dismissSplash() {
        val fragment = target as SplashScreenFragment
        val dialog = fragment.dialog
        // The dialog is dismissed, and onDismiss is called by hand, only while the dialog is
        // showing.
        if (dialog != null) {
            if (dialog.isShowing) {
                val shownDialog = fragment.dialog
                if (shownDialog != null) {
                    shownDialog.dismiss()
                    fragment.onDismiss(shownDialog)
                }
            }
        }

        val manager: FragmentManager? = fragment.activity?.supportFragmentManager

        if (manager != null) {
            val transaction = manager.beginTransaction()
            if (transaction != null) {
                transaction.remove(fragment)
                // Allowing state loss lets the removal go through after the activity has saved its
                // state. executePendingTransactions then applies it at once.
                transaction.commitAllowingStateLoss()
            }
        }
        manager?.executePendingTransactions()
    }

    private fun flushCookies() {
        val cookieManager = target as EbookCookieManager
        cookieManager.webViewCookies.flush()
    }

    private fun openStartScreen() {
        val activity = target as LauncherActivity
        // Setup runs before the server URL is read; getWebViewUrlParser throws
        // IllegalStateException when serverUrl is unset.
        if (AppFiles.needsSetup(activity)) activity.setUp()
        val url: URI = SessionInitializer.getWebViewUrlParser().baseUrl.toURI()

        val instance = EbookCookieManager.getInstance()

        // The login cookie decides whether the bookshelf or the login screen comes next.
        val loggedIn = instance.parseCookies(url)["login"] == "true"

        activity.startActivity(if (loggedIn) {
            Intent(activity, BookshelvesActivity::class.java)
        } else {
            Intent(activity, LoginWebViewActivity::class.java)
        })

        // Zero animations make the switch instant, and finish takes the launcher off the back
        // stack.
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }

    private fun destroyWebView() {
        val webView = target as WebView

        val parent = webView.parent
        val view = when (parent) {
            is ViewGroup -> parent
            else -> null
        }
        view?.removeView(webView)

        webView.destroy()
    }

}
