/*
 * Hands a WebView JavaScript result to the optional callback, then clears the evaluator's callback
 * so a later evaluation does not reuse it.
 */
package app.webview

import android.webkit.ValueCallback
import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator
import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator.WebViewJsCallback

class JsResultCallback(private val callback: WebViewJsCallback?, private val evaluator: EbookWebViewJsEvaluator): ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        callback?.receive(value!!)
        evaluator.callback = null
    }
}
