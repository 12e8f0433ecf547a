/*
 * Watches page loads to detect login and logout through the "login" cookie of the parser's base
 * URL, and intercepts bookshelf and read-content links, reporting each event to a
 * ContentBodyErrorCallback. onPageStarted compares the cookie with loggedIn and sets pending
 * flags; onPageFinished then reports the change once per load, resets the login-local id, and uses
 * the remembered login, logout or resign URL to tell resignation from logout. The init block runs
 * last, so loggedIn starts from the cookie state at creation.
 */
package app.webview

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import app.device.DeviceInfo
import app.error.EbookCookieManager
import com.talbeza.android.ebook.common.webview.EbookWebViewJsEvaluator
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import webclient.ContentBodyErrorCallback
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder

/**
 * URLの解析により、ログイン状態の変化や画面遷移を ContentBodyErrorCallback へ通知する WebViewClient.
 */
internal open class ReaderWebViewClient(private val urlParser: EbookWebViewURLParser) : WebViewClient() {
    val jsEvaluator: EbookWebViewJsEvaluator
    /**
     * Cookie login state as of the last page start, or of construction.
     */
    private var loggedIn: Boolean
    /**
     * Set in onPageStarted when the cookie state changed, so onPageFinished still reports the
     * change even though loggedIn already matches the cookie by then.
     */
    private var loginPending = false
    private var logoutPending = false
    /**
     * Last same-host login, logout or resign URL that started loading; onPageFinished reads it to
     * choose onResign over onLogout, and clears it only after a logout is reported.
     */
    private var pendingUrl: String? = null

    // 新しいページの読み込みが完了したか
    private var loadingFinished = false

    @Override
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // ログインしたか
        if (!loggedIn) {
            if (isLoggedIn) {
                loginPending = true
            }
        }

        // ログアウトしたか
        if (loggedIn) {
            if (!isLoggedIn) {
                logoutPending = true
            }
        }
        loggedIn = isLoggedIn

        // ログイン・ログアウト・退会ページへのアクセスかをチェック
        if (url != null) {
            val privateUrl = urlParser.isSameHost(url) &&
                    (urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.LOG_IN) ||
                            urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.LOG_OUT) ||
                            urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.RESIGN))
            if (privateUrl) {
                pendingUrl = url
            }
        }
        // Cleared for each new page so the next onPageFinished is handled exactly once.
        loadingFinished = false
    }

    @Override
    override fun onPageFinished(webView: WebView?, pageUrl: String?) {
        super.onPageFinished(webView, pageUrl)
        // onPageFinished が重複して呼ばれた場合は処理しない
        if (loadingFinished) {
            return
        }
        loadingFinished = true

        // ページを読み込めなかった時は何もしない
        if (pageUrl == null) {
            return
        }
        // ログインした
        if ((!loggedIn && isLoggedIn) || loginPending) {
            loginPending = false
            loggedIn = true
            if (webView != null) {
                val context: Context? = webView.getContext()
                if (context != null) {
                    DeviceInfo.resetLoginLocalId(context)
                }
            }
            listener?.onLogin()
        }
        // ログアウトした
        if ((loggedIn && !isLoggedIn) || logoutPending) {
            logoutPending = false
            if (webView != null) {
                val context: Context? = webView.getContext()
                if (context != null) {
                    DeviceInfo.resetLoginLocalId(context)
                }
            }

            // 退会ページからの遷移時は退会として通知する
            val url = pendingUrl
            // onResign needs the remembered URL to be same-host and match RESIGN; a LOG_IN or
            // LOG_OUT URL, or none at all, gives onLogout.
            if (url != null && urlParser.isSameHost(url) && urlParser.matchesPath(
                    url,
                    EbookWebViewURLParser.PathRegexp.RESIGN
                )
            ) {
                listener?.onResign()
            } else {
                listener?.onLogout()
            }
            pendingUrl = null
        }
    }

    @Override
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The default result is returned only for links that match neither the bookshelf path nor
        // the content path.
        val result: Boolean = super.shouldOverrideUrlLoading(view, url)
        if (url != null) {
            if (urlParser.isSameHost(url) && urlParser.matchesPath(
                    url,
                    EbookWebViewURLParser.PathRegexp.BOOK_SHELVES
                )
            ) {
                listener?.onOpenBookShelves()
                // Bookshelf links are handed to the listener and never loaded in the WebView.
                return true
            } else if (urlParser.isSameHost(url) && urlParser.matchesPath(
                    url,
                    EbookWebViewURLParser.PathRegexp.READ_CONTENT
                )
            ) {
                var contentParameter: ContentViewerParameter? = null
                try {
                    val map = EbookWebViewURLParser.parseQuery(url)
                    val contentId = map["cid"]
                    // Only the title is URL-decoded, and the other three values reach the parser
                    // raw; a malformed percent escape throws IllegalArgumentException, which
                    // leaves contentParameter null.
                    val title = map["cti"]?.let { URLDecoder.decode(it, "UTF-8") }
                    val type = map["lin"]
                    val format = map["cty"]
                    if (contentId != null && title != null && type != null && format != null) {
                        contentParameter = ContentViewerParameter.ContentViewerParameterParser.parse(
                            contentId,
                            title,
                            type,
                            format
                        )
                    }
                } catch (ignored: UnsupportedEncodingException) {
                    // Do nothing.
                } catch (ignored: IllegalArgumentException) {
                    // Do nothing.
                }
                if (contentParameter != null) {
                    listener?.onOpenContent(
                        contentParameter.contentId,
                        contentParameter.contentFormat,
                        contentParameter.contentType,
                        contentParameter.title
                    )
                }
                // Content links are consumed even when parsing fails, so the page does not
                // navigate and no listener call is made.
                return true
            }
        }
        return result
    }

    val isLoggedIn: Boolean
        get() {
            val url: URL = urlParser.baseUrl
            val cookieManager: EbookCookieManager = EbookCookieManager.getInstance()
            val cookies = cookieManager.parseCookies(url.toURI())
            val login = cookies["login"]
            // Any "login" cookie value containing "true" counts as logged in, and a missing cookie
            // counts as logged out.
            return if (login != null) {
                if (login.contains("true")) true else false
            } else false
        }

    /**
     * Set the ContentBodyErrorCallback listener.
     * @param listener ContentBodyErrorCallback to be notified of login, logout,
     * resign and navigation events.
     */
    fun setListener(listener: ContentBodyErrorCallback?) {
        this.listener = listener
    }

    private var listener: ContentBodyErrorCallback? = null

    /**
     * Create a new ReaderWebViewClient to be used for an EbookWebView.
     * @param urlParser URL Parser for the WebView this client will be used for.
     */
    init {
        jsEvaluator = EbookWebViewJsEvaluator()
        // Starting from the current cookie state means a session already logged in at creation is
        // not reported as a new login.
        loggedIn = isLoggedIn
    }
}
