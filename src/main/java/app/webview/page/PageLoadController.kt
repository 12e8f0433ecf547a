/*
 * Provides a WebViewClient and WebChromeClient as inner classes that share this controller's
 * listener, error flag and current URL. A page load clears the error flag. A main-frame error sets
 * it and hides the WebView. Reaching full progress shows the view again only if no error was
 * recorded. Finishing a page updates back and forward availability and the current URL. Every
 * listener call is null-safe, so the clients work with no listener set.
 */
package app.webview.page

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.error.SessionInitializer
import app.webview.ProgressChromeClient
import app.webview.ReaderWebViewClient
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import sdk.util.SdkHelper
import java.net.MalformedURLException
import java.net.URL

internal class PageLoadController {

    internal inner class PageWebViewClient(webViewUrlParser: EbookWebViewURLParser) : ReaderWebViewClient(webViewUrlParser) {
        override fun onPageFinished(view: WebView?, url: String?) {
            SdkHelper.logCookie("ON_PAGE_FINISHED")
            listener?.onLoadFinished()
            view?.let {
                listener?.setBackEnabled(it.canGoBack())
                listener?.setForwardEnabled(it.canGoForward())
            }
            url?.let {
                try {
                    // Only a well-formed URL replaces currentUrl.
                    currentUrl = URL(it)
                } catch (e: MalformedURLException) {
                    // keeps the previous URL
                }
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            SdkHelper.logCookie("ON_PAGE_STARTED")
            listener?.onLoadStarted()
            // The flag is reset before the new load so that a failure on the previous page does
            // not keep the next one hidden.
            hasError = false
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            SdkHelper.logCookie("ON_RECEIVED_ERROR")
            listener?.onLoadError()
            hasError = true
            // The view stays hidden until a later load completes without error, because the
            // progress handler checks hasError before showing it.
            view?.visibility = View.GONE
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // The listener gets first say; true consumes the URL and the parser-based default is
            // skipped.
            if (listener?.onUrlOverride(url) == true)  return true
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Failures of subresources such as images or scripts are ignored, so only a main-frame
            // failure hides the page.
            if (request?.isForMainFrame == true) {
                SdkHelper.logCookie("ON_RECEIVED_ERROR")
                listener?.onLoadError()
                hasError = true
                view?.visibility = View.GONE
            }
        }
    }

    internal inner class PageWebChromeClient(webViewURLParser: EbookWebViewURLParser) : ProgressChromeClient(webViewURLParser) {
        private val COMPLETE_PROGRESS =  100
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Only the final progress step is acted on; intermediate values go straight to the
            // superclass.
            if (newProgress == COMPLETE_PROGRESS) {
                SdkHelper.logCookie("ON_PROGRESS_COMPLETED")
                listener?.onLoadProgressComplete()
                if (!hasError) view?.visibility = View.VISIBLE
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    val webViewClient: PageWebViewClient
    val webChromeClient: PageWebChromeClient

    var currentUrl: URL? = null

    var listener: PageLoadListener? = null

    var hasError: Boolean = false

    init {
        // Both clients get the same parser instance, fetched once per controller.
        val webViewUrlParser = SessionInitializer.getWebViewUrlParser()
        webViewClient = PageWebViewClient(webViewUrlParser)
        webChromeClient = PageWebChromeClient(webViewUrlParser)
    }

    interface PageLoadListener {
        fun onLoadStarted()
        fun onLoadError()
        fun onLoadProgressComplete()
        fun onLoadFinished()
        fun onUrlOverride(url: String?): Boolean
        fun setBackEnabled(canBack: Boolean)
        fun setForwardEnabled(canForward: Boolean)
    }
}
