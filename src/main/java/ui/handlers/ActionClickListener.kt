/*
 * One click listener serves five screens, and kind picks the branch and the type that target is
 * cast to. Kinds 0 to 3 each expect one exact target type. Every other kind value expects a
 * StoreWebViewActivity. A kind paired with the wrong target fails with ClassCastException only
 * when the view is clicked. Each branch passes the click on to its screen's own state: the
 * action-bar mode, child fragments, the search listener, WebView history or page script.
 */
package ui.handlers

import android.view.View
import androidx.appcompat.widget.SearchView
import app.bookshelf.ui.BookshelfActions
import app.webview.ReaderWebViewClient
import app.webview.JsEvaluateRunnable
import app.webview.page.PageLoadController
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.bookshelf.fragment.SeriesFragment
import com.talbeza.android.publus.bookshelf.widget.PublusSearchView
import com.talbeza.android.publus.setting.SettingWebViewActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

class ActionClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val self = target as BookshelvesActivity
                // actionBarMode is read again after the update, so whatever updateActionBarMode
                // stored is the mode that gets applied to the views.
                self.updateActionBarMode(self.actionBarMode.searchButtonClicked())
                self.actionBarMode.applyToViews(self)
            }
            1 -> {
                val self = target as SeriesFragment
                // Children that do not implement BookshelfActions are skipped by the safe cast.
                // With no children, the click does nothing.
                for (child in self.childFragmentManager.fragments) {
                    (child as? BookshelfActions)?.exitSelectMode()
                }
            }
            2 -> {
                val self = target as PublusSearchView
                val onQuerySubmitListener: SearchView.OnQueryTextListener? = self.onQuerySubmitListener
                // With no listener set, the click is ignored. Otherwise the current text is
                // submitted even when it is empty.
                if (onQuerySubmitListener != null) {
                    onQuerySubmitListener.onQueryTextSubmit(self.editText.text.toString())
                }
            }
            3 -> {
                val self = target as SettingWebViewActivity
                // At the end of the history, the click does nothing.
                if (self.webView.canGoForward()) {
                    self.webView.goForward()
                }
            }
            else -> {
                val self = target as StoreWebViewActivity
                // The evaluator is reached through a chain: the activity's PageLoadController,
                // then its ReaderWebViewClient, then that client's jsEvaluator.
                val wvClient: PageLoadController = self.webViewClient
                val webView = self.webView
                val loader: ReaderWebViewClient = wvClient.webViewClient
                val jsEvaluator = loader.jsEvaluator
                // Run the script on the evaluator's handler.
                jsEvaluator.callback = null
                jsEvaluator.handler.post(
                    JsEvaluateRunnable(webView, "this.\$('#header_category').click();", jsEvaluator, null)
                )
            }
        }
    }
}
