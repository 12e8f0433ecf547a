package com.talbeza.android.ebook.common.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.webview.ViewerRunnable

/**
 *  JavaScript からの結果を受け取るためのブリッジクラス
 */
class EbookWebViewJsEvaluator {

    fun interface WebViewJsCallback {
        fun receive(value: String)
    }

    private var callback: WebViewJsCallback? = null
    private val handler = Handler(Looper.getMainLooper())

    @Suppress("UNUSED")
    @JavascriptInterface
    fun receive(value: String) {
        callback?.receive(value)
        callback = null

        handler.post(ViewerRunnable(this, 0))
    }
}
