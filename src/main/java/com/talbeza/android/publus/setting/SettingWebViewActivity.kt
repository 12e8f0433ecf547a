/*
 * Shows one fixed settings screen in a web view, started through createIntent with a URL and a
 * SettingScreen name. onCreate reads both extras and attaches one ScrollListener to the web view.
 * onStart then loads the target URL with the extra query, but only if nothing has been loaded yet.
 * The inner SettingWebViewClient keeps navigation on that URL, turns main-frame errors into a
 * dialog with the page hidden, and refreshes the title and footer buttons as pages start and
 * finish. The chrome client and ScrollListener share the footer: full progress or a tap shows it,
 * and a drag end hides it.
 */
package com.talbeza.android.publus.setting

import app.epub.toc.ActionClickListener
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import app.rental.expiry.DialogFactory
import app.setting.listener.WebViewDownloadListener
import app.webview.page.TouchActionHandler
import ui.handlers.ActionClickListener as ButtonClickListener
import ui.handlers.ModeClickListener
import ui.handlers.ToolbarClickListener
import jp.omni7.sevennet_br.R
import sdk.util.SdkHelper
import app.util.withQuery
import app.ui.util.ActivityUtils
import java.net.MalformedURLException
import java.net.URL
import java.util.Objects

class SettingWebViewActivity : GenericPublusApplicationActivity() {
    companion object {
        /**
         * Passed to withQuery in buildTargetUrl; the client's base URL is built from the same
         * call, so the loaded page and the URL compared in handleUrlOverride both carry it.
         */
        private val additionalQueries = mapOf("frombookshelf" to "1")

        /**
         * The constant's name travels through the FIXED_SCREEN extra and is read back with
         * valueOf, so a renamed constant no longer matches names already sent by callers; stringId
         * supplies the title shown on every page.
         */
        enum class SettingScreen(val stringId: Int) {
            HELP(R.string.pref_open_help),
            ABOUT_APP(R.string.pref_open_about_app),
            DELETE_ACOUNT(R.string.pref_delete_account),
            ;

            companion object
        }

        fun showFooter(activity: SettingWebViewActivity) {
            // Checking visibility first keeps repeated calls, such as each progress-complete
            // callback, from replaying the slide-in animation.
            if (activity.footerView.visibility != View.VISIBLE) {
                activity.footerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.view_bottom_in))
                activity.footerView.visibility = View.VISIBLE
            }
        }

        fun hideFooter(activity: SettingWebViewActivity) {
            // Animates only when the footer is not already gone; GONE also frees the footer's
            // space in the layout.
            if (activity.footerView.visibility != View.GONE) {
                activity.footerView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.view_bottom_out))
                activity.footerView.visibility = View.GONE
            }
        }

        /**
         * The screen is stored by name; onCreate finishes the activity if the name is not a
         * SettingScreen constant.
         */
        fun createIntent(context: Context, url: String, fixedTitle: SettingScreen): Intent {
            return Intent(context, SettingWebViewActivity::class.java).apply {
                putExtra("URL", url)
                putExtra("FIXED_SCREEN", fixedTitle.name)
            }
        }
    }

    /**
     * Keys of the boolean extras that finish puts into the result intent, always with the value
     * true.
     */
    enum class ResultBundleKey {
        SAVE_LOCATION_FAILOVER,
        DELETE_ACCOUNT,
    }

    private lateinit var initialTargetUrl: String
    /**
     * Set by the error callbacks and cleared on each page start; while it is true, the chrome
     * client leaves the hidden web view hidden when progress reaches 100.
     */
    var loadFailed = false

    private val footerView: View by lazy {
        findViewById<View>(R.id.web_view_footer)!!
    }
    /**
     * The lazy block runs on first access, which is in onCreate, and attaches both clients and the
     * download listener; JavaScript is enabled while file access and saved form data are off.
     */
    val webView: EbookWebView by lazy {
        findViewById<EbookWebView>(R.id.web_view)!!.apply {
            webViewClient = settingWebViewClient
            webChromeClient = chromeClient
            setDownloadListener(WebViewDownloadListener(this@SettingWebViewActivity))
            settings.apply {
                saveFormData = false
                javaScriptEnabled = true
                allowFileAccess = false
                useWideViewPort = true
                loadWithOverviewMode = true
            }
        }
    }
    /**
     * Declared as a plain initializer, so it already exists when webView's lazy block first reads
     * it.
     */
    private val settingWebViewClient = SettingWebViewClient()
    private val chromeClient = object : WebChromeClient() {
        private val progressComplete = 100

        // At 100 the view is shown again unless an error hid it; the footer appears even after a
        // failure, so its buttons stay reachable.
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (newProgress == progressComplete) {
                if (!loadFailed && null != view) {
                    view.visibility = View.VISIBLE
                }
                showFooter(this@SettingWebViewActivity)
            }
            super.onProgressChanged(view, newProgress)
        }
    }
    /**
     * Reads fixedScreen, so it must not be touched before onCreate has assigned that lateinit
     * field.
     */
    private val titleText: String by lazy {
        getString(fixedScreen.stringId)
    }
    private val titleView: TextView by lazy {
        findViewById<TextView>(androidx.media.R.id.title)!!
    }
    private val exitButton: Button by lazy {
        findViewById<Button>(R.id.exit_button)!!.apply {
            setOnClickListener(ModeClickListener(this@SettingWebViewActivity, 4))
        }
    }
    private val backButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.store_footer_back_button)!!.apply {
            setOnClickListener(ActionClickListener(this@SettingWebViewActivity, 4))
        }
    }
    private val forwardButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.store_footer_forward_button)!!.apply {
            setOnClickListener(ButtonClickListener(this@SettingWebViewActivity, 3))
        }
    }
    private val reloadButton: ImageButton by lazy {
        findViewById<ImageButton>(R.id.store_footer_reload_button)!!.apply {
            setOnClickListener(ToolbarClickListener(this@SettingWebViewActivity, 3))
        }
    }
    private val progressBar: ProgressBar by lazy {
        findViewById<ProgressBar>(R.id.progress_bar)!!
    }

    private lateinit var fixedScreen: SettingScreen

    /**
     * Called with true from onPageStarted and false from onPageFinished; reload stays enabled in
     * both cases, and INVISIBLE keeps the bar's space in the layout.
     */
    fun updateNavigation(view: WebView, isLoading: Boolean) {
        backButton.isEnabled = view.canGoBack()
        forwardButton.isEnabled = view.canGoForward()
        reloadButton.isEnabled = true
        progressBar.visibility = if (isLoading) View.VISIBLE else View.INVISIBLE
    }

    /**
     * pendingRestore wins over DELETE_ACOUNT; the isInitialized check covers finish being called
     * from onCreate before fixedScreen is set. In any other case no result is set.
     */
    override fun finish() {
        if (pendingRestore) {
            setResult(RESULT_OK, Intent().apply {
                putExtra(ResultBundleKey.SAVE_LOCATION_FAILOVER.name, true)
            })
        } else if (::fixedScreen.isInitialized && fixedScreen == SettingScreen.DELETE_ACOUNT) {
            setResult(RESULT_OK, Intent().apply {
                putExtra(ResultBundleKey.DELETE_ACCOUNT.name, true)
            })
        }
        super.finish()
    }

    override fun onBackPressed() {
        // Stops a pending load before stepping back through web history; the activity is left only
        // when there is no history.
        if (webView.canGoBack()) {
            webView.stopLoading()
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves the view unset up when the activity is already finishing after the base class's
        // onCreate.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_setting_web_view)

        try {
            fixedScreen = SettingScreen.valueOf(intent.getStringExtra("FIXED_SCREEN")!!)
        } catch (e: IllegalArgumentException) {
            // SettingScreenに存在しないfixedScreenが指定された場合finishする。
            if (!isFinishing) {
                finish()
            }
            return
        }
        // Stored as given; the extra query is added later by buildTargetUrl.
        initialTargetUrl = intent.getStringExtra("URL")!!

        exitButton.isEnabled = true

        // One instance serves both scroll and touch events, so the gesture state recorded from
        // touches sits beside the scroll direction.
        val scrollListener = ScrollListener()
        webView.apply {
            setOnScrollChangedListener(scrollListener)
            setOnTouchEventListener(scrollListener)
        }
    }

    /**
     * If initialTargetUrl cannot be parsed as a URL, it is returned unchanged, without the extra
     * query.
     */
    protected fun buildTargetUrl(): String {
        return try {
            URL(initialTargetUrl).withQuery(additionalQueries).toString()
        } catch (e: MalformedURLException) {
            initialTargetUrl
        }
    }

    override fun onStart() {
        super.onStart()
        // originalUrl stays null until a page has been loaded, so returning from the background
        // does not reload or reset the page.
        if (webView.originalUrl == null) {
            webView.loadUrl(buildTargetUrl())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Looks the view up directly instead of through the lazy property, so an activity that
        // ended before setContentView does not trigger the lazy findViewById!!.
        if (findViewById<EbookWebView>(R.id.web_view) != null) {
            SdkHelper.closeWebView(this, webView)
        }
    }

    override fun onPause() {
        super.onPause()
        // WebView pauseTimers acts on all web views in the process; it is paired with resumeTimers
        // in onResume.
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.resumeTimers()
    }

    inner class SettingWebViewClient : WebViewClient() {
        /**
         * Lazy, so the URL is built at the first navigation check, after onCreate has stored
         * initialTargetUrl.
         */
        private val urlParser: EbookWebViewURLParser by lazy {
            EbookWebViewURLParser(URL(buildTargetUrl()))
        }

        /**
         * 初期URL以外へ遷移する処理のキャンセル
         *
         * @param url 遷移するURL
         * @param invokeSuper キャンセル未対象の場合の処理
         * @return trueはキャンセル、falseはキャンセル未対象
         */
        private fun handleUrlOverride(url: String?, invokeSuper: () -> Boolean): Boolean {
            SdkHelper.logCookie("SHOULD_OVERRIDE_URL_LOADING")
            // アカウント削除画面ではアカウントサイトへの遷移をWebViewに任せる
            if (fixedScreen == SettingScreen.DELETE_ACOUNT
                && null != url
                && try {
                    // Any host containing this text, subdomains included, is handed to the
                    // WebView; a malformed URL counts as no match.
                    URL(url).host.contains("accounts.example")
                } catch (e: MalformedURLException) {
                    false
                }
            ) {
                return false
            }

            // Only a URL equal to the base URL uses the default handling. For example, a link to
            // another path on the same host, or a null url, reaches return true and is cancelled.
            if (null != url) {
                val parser = urlParser
                if (try {
                        URL(url) == parser.baseUrl
                    } catch (e: MalformedURLException) {
                        false
                    }
                ) {
                    return invokeSuper()
                }
            }
            return true
        }

        /**
         * Reuses the store screen's error dialog tag as the fragment tag passed to
         * showDialogSafely.
         */
        private fun showConnectionError() {
            DialogFactory.DialogBuilder.newInstance(
                this@SettingWebViewActivity,
                null,
                null,
                getString(R.string.error_store_server_connection_failure_message)
            ).apply {
                ActivityUtils.showDialogSafely(
                    this@SettingWebViewActivity,
                    this,
                    StoreWebViewActivity.FragmentTag.ERROR_DIALOG.name
                )
            }
        }

        override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
            SdkHelper.logCookie("ON_PAGE_STARTED")
            super.onPageStarted(webView, url, favicon)
            // Clearing the flag lets a retry after an error show the view again once progress
            // reaches 100.
            loadFailed = false
            titleView.text = titleText
            updateNavigation(webView, true)
        }

        /**
         * The older callback carries no frame information, so every error reported here hides the
         * page.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            showConnectionError()
            loadFailed = true
            view?.visibility = View.GONE
        }

        @TargetApi(23)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Failures of sub-resources are ignored, so the page stays visible.
            if (null != request && request.isForMainFrame) {
                showConnectionError()
                loadFailed = true
                view?.visibility = View.GONE
            } else {
                Objects.toString(request?.url)
            }
        }

        /**
         * Both overloads route through handleUrlOverride; the lambda supplies the matching super
         * call for URLs it allows.
         */
        @TargetApi(24)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
            handleUrlOverride(request?.url?.toString()) {
                super.shouldOverrideUrlLoading(view, request)
            }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) =
            handleUrlOverride(url) {
                super.shouldOverrideUrlLoading(view, url)
            }

        override fun onPageFinished(view: WebView, url: String) {
            SdkHelper.logCookie("ON_PAGE_FINISHED")
            super.onPageFinished(view, url)

            // The fixed screen title is set again on finish as well as on start, whatever the page
            // loaded.
            titleView.text = titleText

            updateNavigation(view, false)
        }
    }

    inner class ScrollListener : TouchActionHandler {
        private var scrolledDown = false

        /**
         * A scroll from oldY 80 to newY 120 records true; an upward or purely horizontal change
         * records false.
         */
        override fun onScrollChanged(newX: Int, newY: Int, oldX: Int, oldY: Int) {
            // 下方向へスクロールしたかどうかを記録する
            setScrolledDown(newY > oldY)
        }

        override fun onTouchAction(newGestureState: Int) {
            // Kept so getGestureState can return the last touch state to the caller of this
            // handler.
            gestureState = newGestureState
        }

        // -1は未設定
        private var gestureState = -1

        override fun getGestureState(): Int {
            return gestureState
        }

        /**
         * The footer slides out when a drag ends and comes back on a tap or when a load reaches
         * 100 percent.
         */
        override fun onDragEnd() {
            hideFooter(this@SettingWebViewActivity)
        }

        fun setScrolledDown(scrolledDown: Boolean) {
            this.scrolledDown = scrolledDown
        }

        override fun isHorizontalDrag(): Boolean = scrolledDown

        override fun onTap() {
            showFooter(this@SettingWebViewActivity)
        }
    }
}
