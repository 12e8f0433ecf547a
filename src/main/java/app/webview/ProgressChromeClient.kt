/*
 * Tracks WebView load progress and re-injects the string search plugin on every progress update,
 * exposing whether the latest update completed a load.
 */
package app.webview

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser

internal open class ProgressChromeClient
/**
 * Create a ProgressChromeClient.
 * @param urlParser URL Parser for this WebView.
 */
    (urlParser: EbookWebViewURLParser) : WebChromeClient() {
    private val jsEvaluator: EbookWebViewJsEvaluator
    private var loaded = false
    private val fullProgress = 100
    @Override
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        if (view != null) {
            jsEvaluator.injectStringSearchPlugin(view)
        }
        // loaded becomes true only when a report of 100 arrives while it was false, and any later
        // report, including a second 100, sets it back to false; for example 40 then 100 gives
        // true, and another 100 gives false.
        loaded = newProgress == fullProgress && !loaded
        super.onProgressChanged(view, newProgress)
    }

    /**
     * @return true コンテンツのロードが完了したとき
     */

    val isLoaded: Boolean
        get() = loaded

    init {
        jsEvaluator = EbookWebViewJsEvaluator()
    }
}
