/*
 * Runs one of two deferred viewer actions chosen by kind: 0 stops the string-match scroll on an
 * EbookWebViewJsEvaluator, and any other value restores the EPUB viewer activity's navigation bar
 * to its default mode and then fetches the current page numbers through a PageDirectionConsumer
 * that wraps a PageCountListener for that activity.
 */
package app.webview

import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.epub.viewer.PageCountListener
import app.epub.viewer.PageDirectionConsumer

internal class ViewerRunnable(private val target: Any, private val kind: Int) : Runnable {
    @Override
    override fun run() {
        when (kind) {
            0 -> {
                val helper = target as EbookWebViewJsEvaluator
                helper.stopStringMatchScroll()
            }
            else -> {
                val activity = target as EpubViewerActivity
                activity.navigationBar.restoreDefaultMode()
                activity.viewer.fetchCurrentPageNumbers(PageDirectionConsumer(PageCountListener(activity), 0))
            }
        }
    }
}
