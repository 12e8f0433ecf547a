/*
 * Wraps one evaluateJavascript call so it can be posted and executed later. Each run evaluates the
 * stored script and passes the result to a new JsResultCallback built from the listener and the
 * evaluator instance.
 */
package app.webview

import android.webkit.WebView
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator

/**
 * evaluateJavascript()を実行するRunnable.
 * @param view 対象のWebView.
 * @param js 実行したいjavaScriptを指定. evaluateJavascript()の第1引数.
 * @param instance EbookWebViewJsEvaluator. 呼び出し元のクラスをインスタンスとして受け渡す.
 * @param evaluateListener JavaScript実行後の処理を実装したListener.
 */
class JsEvaluateRunnable(
    view: EbookWebView,
    js: String,
    instance: EbookWebViewJsEvaluator,
    evaluateListener: EbookWebViewJsEvaluator.WebViewJsCallback?
) : Runnable {
    private val webView: WebView
    private val js: String
    private val instance: EbookWebViewJsEvaluator
    private val evaluateListener: EbookWebViewJsEvaluator.WebViewJsCallback?
    @Override
    override fun run() {
        // A fresh callback is made on each run, so posting the same runnable twice evaluates the
        // script twice.
        webView.evaluateJavascript(js, JsResultCallback(evaluateListener, instance))
    }

    init {
        webView = view
        this.js = js
        this.instance = instance
        this.evaluateListener = evaluateListener
    }
}
