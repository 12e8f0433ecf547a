package com.talbeza.android.ebook.common.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.webview.ViewerRunnable

/**
 *  JavaScript からの結果を受け取るためのブリッジクラス
 */
class EbookWebViewJsEvaluator {

    fun interface WebViewJsCallback {
        fun receive(value: String)
    }

    var callback: WebViewJsCallback? = null
    val handler = Handler(Looper.getMainLooper())

    /** The WebView this bridge was last injected into. */
    private var webView: WebView? = null

    /**
     * Makes this bridge reachable from the page's scripts (its receive() takes their results).
     */
    fun injectStringSearchPlugin(view: WebView) {
        view.addJavascriptInterface(this, JS_INTERFACE_NAME)
        webView = view
    }

    /**
     * Ends the string-match highlighting and scrolling of the WebView the bridge was injected into.
     */
    fun stopStringMatchScroll() {
        webView?.clearMatches()
    }

    @Suppress("UNUSED")
    @JavascriptInterface
    fun receive(value: String) {
        callback?.receive(value)
        callback = null

        handler.post(ViewerRunnable(this, 0))
    }

    companion object {
        const val JS_INTERFACE_NAME = "EbookWebViewJsEvaluator"
    }
}
