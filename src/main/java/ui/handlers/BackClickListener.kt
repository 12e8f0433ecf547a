/*
 * Back-button listener for four screens, with kind choosing the branch and the type target is cast
 * to. Kind 0 steps the bookshelves action bar back, first popping the series fragment if one is
 * shown. Kinds 1 and 2 refresh the current bookshelf page or reset the EPUB navigation bar. Every
 * other kind loads the store's My Page URL.
 */
package ui.handlers

import android.view.View
import app.bookshelf.series.BookshelfFragment
import app.bookshelf.series.ViewerUtils
import app.bookshelf.ui.BookshelfActions
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.PageIndexComposable
import com.talbeza.android.publus.common.AppURLs
import com.talbeza.android.publus.store.activity.StoreWebViewActivity

class BackClickListener(
    val target: Any,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val self = target as BookshelvesActivity
                if (self.actionBarMode == BookshelvesActivity.ActionBarMode.SERIES) {
                    // popBackStackImmediate runs synchronously, so in SERIES mode the fragment is
                    // gone before the next mode is computed. In other modes, only the mode
                    // changes.
                    self.supportFragmentManager.popBackStackImmediate()
                }
                self.updateActionBarMode(self.actionBarMode.backButtonClicked())
                self.actionBarMode.applyToViews(self)
            }
            1 -> {
                val self = target as BookshelfFragment
                // The visible page fragment is looked up by a tag built from the view pager. If it
                // is missing or not a BookshelfActions, nothing is refreshed.
                val currentItem = ViewerUtils.findFragmentByTag(self.childFragmentManager, self.getViewPager())
                (currentItem as? BookshelfActions)?.refresh()
            }
            2 -> {
                val self = target as EpubViewerActivity
                self.navigationBar.applyMode(PageIndexComposable.Companion.NavigationBarMode.Normal)
            }
            else -> {
                val self = target as StoreWebViewActivity
                // The URL is built from the activity and loaded as a string.
                val url = AppURLs.WebView.MY_PAGE.getURL(self)
                self.webView.loadUrl(url.toString())
            }
        }
    }
}
