/*
 * Shows the store in an EbookWebView and keeps the toolbar, footer, cart badge and login or
 * my-page buttons in step with what the pages report. onCreate builds the views and starts the
 * first load. A store-scheme deep link goes through handleStoreIntent and anything else opens the
 * store top, after which an OPEN_TARGET_URL extra is opened. It then checks that three Realm
 * databases can be opened and deletes all three if any of them fails. PageLoadController sends
 * page events back through WebViewClientListener, and ScrollTouchListener hides the footer when a
 * drag ends and shows it on a tap. Results from the viewer and the bookshelf come back through
 * onActivityResult, matched by RequestCode.
 */
package com.talbeza.android.publus.store.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import app.content.store.ContentStorage
import actions.ContentActionHandler
import app.core.FragmentUtils
import app.device.DeviceInfo
import app.rental.expiry.Diagnostics
import app.rental.expiry.DialogFactory.DialogBuilder
import app.bookshelf.series.AppFiles
import ui.handlers.ActionClickListener
import ui.handlers.BackClickListener
import ui.handlers.ToolbarClickListener
import io.realm.Realm
import jp.omni7.sevennet_br.R
import app.lifecycle.ActivityHost
import app.lifecycle.ActivityWrapper
import app.log.LogUtils
import app.webview.page.PageLoadController
import app.webview.page.TouchActionHandler
import app.content2.DispatchRunnable
import app.ui.util.ActivityUtils
import sdk.util.SdkHelper
import app.error.EbookCookieManager
import app.error.SessionInitializer
import app.bookshelf.BookshelfFactory
import store.webview.StoreWebViewBackOrLoginClickListener
import store.webview.StoreWebViewForwardOrCartClickListener
import store.webview.StoreWebViewLayoutListener
import store.webview.StoreWebViewReloadOrStoreClickListener
import app.sync.SyncScheduler
import app.tasks.SyncThread
import app.tasks.TaskRunnable
import webclient.ContentBodyErrorCallback
import app.webview.JsEvaluateRunnable

import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.webview.EbookWebView
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.AppURLs.WebView
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity

import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * Webブラウザを使用して、Store の表示を行う Activity。
 *
 */
class StoreWebViewActivity : GenericPublusApplicationActivity(), ContentBodyErrorCallback,
                             SplashScreenFragment.DismissListener {

    /**
     * Enum names are used as fragment tags; showErrorDialog passes ERROR_DIALOG.name to
     * showDialogSafely.
     */
    enum class FragmentTag {
        ERROR_DIALOG,

        /** アプリメンテナンスダイアログ */
        MAINTENANCE_DIALOG,
    }

    /**
     * rawValue is the request code given to startActivityForResult and matched in
     * onActivityResult: 1 for the EPUB viewer, 2 for the bookshelf.
     */
    enum class RequestCode(val rawValue: Int) {
        EPUB_VIEWER(1),
        BOOKSHELF(2),
    }

    /**
     * keyName is the Intent extra key read in onCreate, onNewIntent and onActivityResult.
     */
    enum class ExtraKey(val keyName: String) {
        OPEN_TARGET_CONTENT_ID("OPEN_TARGET_CONTENT_ID"),
        OPEN_TARGET_URL("OPEN_TARGET_URL"),
        FIREBASE_MESSAGE_ID("google.message_id"), // Firebase messaging SDK の定数
    }

    private lateinit var rootView: View
    internal lateinit var progressBar: ProgressBar
    private lateinit var footer: LinearLayout
    internal lateinit var backButton: ImageButton
    internal lateinit var forwardButton: ImageButton
    private lateinit var cartBadge: TextView
    private lateinit var myPageButton: ImageButton
    private lateinit var logInButton: ImageButton
    /**
     * Set again from the layout on every loadStoreUrl call, so it always refers to the same
     * R.id.web_view view.
     */
    internal lateinit var webView: EbookWebView

    /** WebView のページ読み込みにおける処理を担うクラス。 */
    internal lateinit var webViewClient: PageLoadController

    /**
     * Assigned near the end of onCreate, after the first page load has been started; anything that
     * reads it must run after that point.
     */
    private lateinit var sessionComposable: ActivityWrapper

    /** 次回の WebView のページ読み込み成功を受けて履歴を削除すべきかどうかを表す true/false 値。 */
    private var needsHistoryClear = false

    /**
     * Lazy, so the reload-or-store click listener is attached once, on first access; onCreate
     * forces that access by reading value.
     */
    private val logoImageLazy: Lazy<ImageView> = lazy {
        findViewById<ImageView>(R.id.logo_image_view).apply {
            setOnClickListener(StoreWebViewReloadOrStoreClickListener(this@StoreWebViewActivity, 1))
        }
    }

    /**
     * Lazy because it captures sessionComposable. Reading a lateinit property before onCreate
     * assigns it would throw UninitializedPropertyAccessException, so the list is built on first
     * use in onRestoreInstanceState or onSaveInstanceState.
     */
    private val lifecycleCallbacksLazy: Lazy<List<ActivityHost>> =
            lazy { listOf(sessionComposable) }

    /** カート内商品数を保持する Cookie であることを示すキー。 */
    private val cartItemCountKey = "cart_item_count"

    /** ここでの Realm Database を開く処理に失敗したとき、警告ダイアログを表示済みかどうかを記
     *  録する Shared Preferences のキー。 */
    private val dialogShownPrefKey = "pref_show_dialog_flag"

    /**
     * ログアウト処理を行う。
     */
    private fun performLogout() {
        // Wrapped in lambdas so that the show and hide steps sit side by side, and hideProgress
        // can be handed to a runnable as a value.
        val showProgress = {
            // ログアウト中は進捗ダイアログを表示する
            ActivityUtils.showProgressDialog(this,
                    Bundle(),
                    getString(R.string.alert_title_logging_out),
                    getString(R.string.store_progress_message_logout)
            )
        }
        // Removes the dialog by its fragment tag rather than through a kept reference.
        val hideProgress = {
            ActivityUtils.removeFragmentByTag(this, "tag_progress_centering_dialog")
        }
        // Order: the progress dialog appears first, scheduled sync is cancelled, and only then is
        // the runnable posted. Posting to the main looper means it runs after the current
        // main-thread work has finished, with hideProgress passed along to it.
        showProgress()
        SyncScheduler.cancel()
        Handler(Looper.getMainLooper()).post(DispatchRunnable(1, sessionComposable, hideProgress))
    }

    internal fun loadStoreUrl(url: String) {
        // The view is looked up again on each call, so this method also works when it is the first
        // thing to touch webView.
        webView = findViewById<EbookWebView>(R.id.web_view)
        // Passing true also removes the cached files on disk, not only the in-memory cache.
        webView.clearCache(true)

        // JavaScript has to stay on because onActivityResult and onResume call page functions such
        // as PublusX1.product.update_product_info. Wide viewport together with overview mode fits
        // the page to the screen width.
        with (webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        // Both clients come from webViewClient, so the PageLoadController must be created before
        // this method is called, as onCreate does.
        webView.webViewClient = webViewClient.webViewClient
        webView.webChromeClient = webViewClient.webChromeClient

        // A single instance handles both scroll and touch events, so the scroll direction and
        // gesture state it keeps are shared between them.
        ScrollTouchListener().also {
            webView.setOnScrollChangedListener(it)
            webView.setOnTouchEventListener(it)
        }

        webView.loadUrl(url)
    }

    /**
     * Builds an auto-login URL only for a store-scheme link whose host is "store" and whose path
     * is "/login"; every other case falls back to the store top.
     */
    internal fun handleStoreIntent(intent: Intent?) {
        val targetUrl = intent?.data
        var url: URL? = null
        if (targetUrl != null && targetUrl.scheme == getString(R.string.intent_data_scheme_for_store)) {
            // ログイン用のリンクの場合は、自動ログインの URL を組み立てる。
            if (targetUrl.host == "store" && targetUrl.path == "/login") {
                // Uri.query returns the decoded query, which is why the values are encoded again
                // with URLEncoder further down.
                val query = targetUrl.query
                val params: Map<String, String> = if (query == null) {
                    emptyMap()
                } else {
                    // Splits into pairs on "&" and "="; a piece without exactly one "=" (for
                    // example "flag" or "a=b=c") is dropped, and when a key repeats, toMap keeps
                    // the last value.
                    query.split("&")
                            .map { param ->
                                val pair = param.split("=")
                                if (pair.size == 2) pair[0] to pair[1] else null
                            }
                            .filterNotNull()
                            .toMap()
                }
                val email = params["email"]
                val authorizationParam = params["authorization_param"]
                // Both email and authorization_param are needed; if either is missing, url stays
                // null and the store top is loaded.
                if (email != null && authorizationParam != null) {
                    // The two-argument URL constructor resolves a spec that starts with "?"
                    // against the AUTO_LOGIN URL, so the base path is kept and only the query is
                    // replaced.
                    url = URL(
                            WebView.AUTO_LOGIN.getURL(this),
                            "?email=${URLEncoder.encode(email, "UTF-8")}&" +
                                    "authorization_param=${URLEncoder.encode(authorizationParam, "UTF-8")}"
                    )
                }
            }
        }

        // A login link that arrives while already logged in is not followed: an error dialog is
        // shown and the store top is loaded instead.
        if (url != null && webViewClient.webViewClient.isLoggedIn) {
            showErrorDialog(getString(R.string.error_alert_message_already_logged_in))
            loadStoreUrl(WebView.STORE.getURL(this).toString())
            return
        }

        // 入力がなければ、ストアトップに遷移させる。
        val initialUrl = url ?: WebView.STORE.getURL(this)
        LogUtils.logDebug("WebView will open $initialUrl")
        loadStoreUrl(initialUrl.toString())
    }

    /**
     * カート内の商品数に合わせて [cartBadge] の表示を更新する。
     */
    private fun updateCartBadge() {
        // A missing or non-numeric cookie value counts as 0. For example, "3" shows the badge with
        // "3", while "0" or "abc" hides it.
        val cookies = EbookCookieManager.getInstance().parseCookies(WebView.ROOT.getURL(this).toURI())
        val cartSize = cookies[cartItemCountKey]?.toIntOrNull() ?: 0
        cartBadge.text = cartSize.toString()
        cartBadge.visibility = if (cartSize > 0) View.VISIBLE else View.GONE
    }

    /**
     * ログインしているかどうかに合わせて、[myPageButton] と [logInButton] の表示を更新する。
     */
    private fun updateAuthButtons() {
        // Exactly one of the two buttons ends up visible and enabled. The hidden one is also
        // disabled so that it cannot receive clicks.
        val isLoggedIn = webViewClient.webViewClient.isLoggedIn
        val buttonToShowGone = if (isLoggedIn) logInButton else myPageButton
        val buttonToShow = if (isLoggedIn) myPageButton else logInButton

        buttonToShowGone.visibility = View.GONE
        buttonToShowGone.isEnabled = false
        buttonToShow.visibility = View.VISIBLE
        buttonToShow.isEnabled = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only results from the viewer or the bookshelf are handled here; any other request code
        // goes straight to super.
        if (requestCode == RequestCode.EPUB_VIEWER.rawValue ||
                requestCode == RequestCode.BOOKSHELF.rawValue) {
            // Only a return from the viewer reloads the product details through a javascript: URL.
            if (requestCode == RequestCode.EPUB_VIEWER.rawValue) {
                // jsを呼び出して詳細ページの画面を最新に更新する
                webView.loadUrl("javascript:PublusX1.product.update_product_info()")
            }

            // resultDataがnullでないかチェック
            intent?.run {
                // 試し読みコンテンツIDの有り無しをチェック
                if (hasExtra(EpubViewerActivity.ResultBundleKey.SAMPLE_CONTENT_ID.name)) {
                    // A missing value defaults to -1, and any negative ID stops further handling.
                    // A valid ID removes its Diagnostics entry and syncs its pages, and the
                    // OPEN_TARGET_CONTENT_ID check is skipped because of the return.
                    val contentId = getLongExtra(EpubViewerActivity.ResultBundleKey.SAMPLE_CONTENT_ID.name, -1L)
                    if (contentId < 0) {
                        // contentIdが有効ではないので以降の処理を行わない
                        super.onActivityResult(requestCode, resultCode, intent)
                        return
                    }
                    // contentIdが有効の場合、従来処理を行う
                    Diagnostics.remove(contentId)
                    SyncThread(this@StoreWebViewActivity).syncPages(contentId)
                    super.onActivityResult(requestCode, resultCode, intent)
                    return
                }

                // `OPEN_TARGET_CONTENT_ID`の有り無しをチェック
                if (hasExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName)) {
                    // `contentId`からstoreの商品ページを開く
                    val url = if (hasExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName)) {
                        val contentId = getLongExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName, -1)
                        val protocol = getString(R.string.protocol)
                        val domain = getString(R.string.domain)
                        val path = getString(R.string.path_store_product_detail)

                        val param = getString(R.string.param_store_product_detail)

                        "$protocol://$domain$path?$param=$contentId"
                    } else {
                        null
                    }

                    url?.let { webView.loadUrl(it) }
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_web_view)

        // スプラッシュ画面の表示。
        if (savedInstanceState == null) {
            // 通知・ディープリンクからの画面遷移時は、スプラッシュは表示しない
            val openTargetContentId = intent.hasExtra(ExtraKey.OPEN_TARGET_CONTENT_ID.keyName)
            val openTargetUrl = intent.hasExtra(ExtraKey.OPEN_TARGET_URL.keyName)
            val deepLink = intent.data?.let { uri ->
                uri.scheme == getString(R.string.intent_data_scheme_for_store)
            } ?: false

            // Launches from a notification extra or a store-scheme deep link skip the splash.
            val isNotificationFromIntent =
                    openTargetContentId || openTargetUrl || deepLink

            if (!isNotificationFromIntent) {
                // The splash gets its delay from an integer resource and reports back to dismiss()
                // through dismissListener. On either branch, the failover save check therefore
                // runs once per fresh start.
                val millis = resources.getInteger(R.integer.splash_time_millisec).toLong()
                val splash = SplashScreenFragment()
                val arguments = Bundle()
                arguments.putLong(SplashScreenFragment.Args.DELAY_MILLIS.name, millis)
                splash.arguments = arguments
                splash.dismissListener = this
                ActivityUtils.showDialogSafely(this, splash, "splash")
            } else {
                // スプラッシュ画面を表示しない場合は、フェイルオーバーのテストパケット投稿はここで
                // 実行する。
                if (AppFiles.needsFailoverSave(this)) {
                    startFailoverSave()
                }
            }
        }

        rootView = findViewById<View>(R.id.root_view)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(StoreWebViewLayoutListener(this))

        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        // runOnUiThread runs the runnable at once when the caller is already on the UI thread, as
        // it is in onCreate.
        runOnUiThread(TaskRunnable(this, 1))

        // Must be created before loadStoreUrl below, because that method reads both of its
        // clients.
        webViewClient = PageLoadController()
        webViewClient.listener = WebViewClientListener()
        webViewClient.webViewClient.setListener(this)

        // toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.store_toolbar))

        //   - カテゴリーボタン
        findViewById<ImageButton>(R.id.store_category_button).setOnClickListener(
                ActionClickListener(this, 4)
        )
        //   - 本棚ボタン
        findViewById<ImageButton>(R.id.store_bookshelf_button).setOnClickListener(
                ToolbarClickListener(this, 4)
        )
        //   - マイページボタン
        myPageButton = findViewById<ImageButton>(R.id.store_my_page_button).apply {
            setOnClickListener(BackClickListener(this@StoreWebViewActivity, 3))
        }
        //   - ログインボタン
        logInButton = findViewById<ImageButton>(R.id.store_log_in_button).apply {
            setOnClickListener(StoreWebViewBackOrLoginClickListener(this@StoreWebViewActivity, 1))
        }
        //   - カートボタン
        findViewById<ImageButton>(R.id.store_cart_button).apply {
            setOnClickListener(StoreWebViewForwardOrCartClickListener(this@StoreWebViewActivity, 1))
        }
        //   - カートに投入された商品点数表示
        cartBadge = findViewById(R.id.store_cart_button_badge)
        //   - ロゴ
        logoImageLazy.value.isEnabled = true

        // Sets the initial button and badge state from the current login state and cookies before
        // any page has loaded.
        updateAuthButtons()

        updateCartBadge()

        // Intent に所定のスキーマの URL があればその URL へ、無ければTOPに遷移させる。
        if (intent != null &&
            intent.data?.scheme == getString(R.string.intent_data_scheme_for_store)) {
            handleStoreIntent(intent)
        } else {
            LogUtils.logDebug("WebView will open store top")
            val url = WebView.STORE.getURL(this)
            loadStoreUrl(url.toString())
        }
        // The OPEN_TARGET_URL extra is opened after the first load has been started, so the two
        // loads are issued one after the other.
        intent?.getStringExtra(ExtraKey.OPEN_TARGET_URL.keyName)?.let { openTargetUrl(it) }

        footer = findViewById(R.id.web_view_footer)

        // Back and forward start out disabled; WebViewClientListener.setBackEnabled and
        // setForwardEnabled turn them on.
        backButton = findViewById<ImageButton>(R.id.store_footer_back_button).apply {
            setOnClickListener(StoreWebViewBackOrLoginClickListener(this@StoreWebViewActivity, 0))
            isEnabled = false
        }

        forwardButton = findViewById<ImageButton>(R.id.store_footer_forward_button).apply {
            setOnClickListener(StoreWebViewForwardOrCartClickListener(this@StoreWebViewActivity, 0))
            isEnabled = false
        }

        findViewById<ImageButton>(R.id.store_footer_reload_button).apply {
            setOnClickListener(StoreWebViewReloadOrStoreClickListener(this@StoreWebViewActivity, 0))
        }

        // Sample deletion is started only on a fresh creation, not when the activity is recreated.
        if (savedInstanceState == null) {
            ContentStorage
                    .deleteSampleAsync(AppFiles.getStorageRoot(this))
                    .always(ContentActionHandler(this, 0))
        }

        sessionComposable = ActivityWrapper(this)

        // 開けない Realm Database があるときの対処を行う
        val bookshelfRealmOpenError = try {
            Realm.getInstance(BookshelfFactory.createRealmConfiguration(this)).also { it?.close() } == null
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }

        val realmOpenError = if (bookshelfRealmOpenError) {
            true
        } else {
            try {
                Realm.getInstance(ContentStorage.getRealmConfiguration(this)).also { it?.close() } == null
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }.let {
                if (it) {
                    true
                } else {
                    try {
                        Realm.getInstance(SessionInitializer.buildRealmConfiguration(this)).also { it?.close() } == null
                    } catch (e: Exception) {
                        e.printStackTrace()
                        true
                    }
                }
            }
        }

        // When any one database fails, all three are deleted, not only the failing one, and an
        // error dialog is shown.
        if (realmOpenError) {
            Realm.deleteRealm(BookshelfFactory.createRealmConfiguration(this))
            Realm.deleteRealm(SessionInitializer.buildRealmConfiguration(this))
            Realm.deleteRealm(ContentStorage.getRealmConfiguration(this))
            showErrorDialog(getString(R.string.dialog_msg_open_database_error))
        } else {
            // ダイアログを表示させていなければ表示させる
            val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this)
            val defaultIsShown = false
            // With a default of false, the success dialog is shown the first time this branch is
            // reached, and the flag then keeps it from appearing again.
            if (!sharedPreferences.getBoolean(dialogShownPrefKey, defaultIsShown)) {
                showErrorDialog(getString(R.string.dialog_msg_open_database_success))
                sharedPreferences.edit().putBoolean(dialogShownPrefKey, true).apply()
            }
        }
    }

    /**
     * Logout and resignation both go through performLogout.
     */
    override fun onLogout() {
        // ログアウト処理を行う
        performLogout()
    }

    override fun onLogin() {
        ActivityWrapper.postToMainThread(sessionComposable)
    }

    override fun onResign() {
        performLogout()
    }

    override fun onOpenContent(
            contentId: Long,
            format: ContentFormat,
            type: ContentType,
            title: String) {
        // FULL and SAMPLE content open in the EPUB viewer; any other type returns without starting
        // an activity. The result comes back in onActivityResult under EPUB_VIEWER.
        val intent = when (type) {
            ContentType.FULL -> EpubViewerActivity.newIntent(
                    this, contentId, ContentType.FULL, format, title, true
            )
            ContentType.SAMPLE -> EpubViewerActivity.newSampleIntent(this, contentId, title, format)
            else -> return // 不明なタイプは、遷移不能。
        }
        startActivityForResult(intent, RequestCode.EPUB_VIEWER.rawValue)
    }

    override fun onOpenBookShelves() {
        startActivityForResult(Intent(this, BookshelvesActivity::class.java), RequestCode.BOOKSHELF.rawValue)
    }

    /**
     * The Intent received here is handled directly and is not stored with setIntent, so the intent
     * property keeps the launching one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intent の `data` が所定のスキーマの URL の場合のみ、その URL を開く。
        if (intent.data?.scheme == getString(R.string.intent_data_scheme_for_store)) {
            // Set before loading, so that the next finished load clears the back history and pages
            // from before the link cannot be reached with Back.
            needsHistoryClear = true

            handleStoreIntent(intent)
        }

        // `OPEN_TARGET_URL`の有り無しをチェック
        if (intent.hasExtra(ExtraKey.OPEN_TARGET_URL.keyName)) {
            val url = if (intent.hasExtra(ExtraKey.OPEN_TARGET_URL.keyName)) {
                intent.getStringExtra(ExtraKey.OPEN_TARGET_URL.keyName)
            } else {
                null
            }
            url?.let { openTargetUrl(it) }
        }
    }

    /**
     * `OPEN_TARGET_URL` で指定された URL を開く。
     * ストアまたは報酬サイトのページは WebView で、それ以外の http/https のページは外部ブラウザで開く。
     */
    private fun openTargetUrl(url: String) {
        // A null scheme or any scheme other than http or https is ignored, because String?.equals
        // returns false for null.
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        if (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) {
            return
        }
        val host = uri.host
        // The host must exactly match the store domain or an entry in the reward site list. A URL
        // carrying user info opens in the external browser even when its host matches.
        val isAppDomain = host == getString(R.string.domain) ||
                resources.getStringArray(R.array.reward_site_domain_list).contains(host)
        if (isAppDomain && uri.userInfo == null) {
            webView.loadUrl(url)
        } else {
            ActivityUtils.openInBrowser(this, uri)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored state is passed to each ActivityHost's onCreate; the list holds only
        // sessionComposable.
        lifecycleCallbacksLazy.value.forEach { it.onCreate(savedInstanceState) }
    }

    override fun onResume() {
        super.onResume()

        // Pairs with pauseTimers in onPause. WebView timers are process-wide, so pausing affects
        // every WebView.
        webView.resumeTimers()

        // 違うアカウントでログインした場合は、ストアトップを読み込み直す
        val reloadStoreTop = {
            val storeTopUrl = WebView.STORE.getURL(this)
            webView.loadUrl(storeTopUrl.toString())
        }
        val activity = sessionComposable.activity
        // When the stored login ID differs from the current one, the stored ID is updated first
        // and then the store top is reloaded.
        if (activity.currentLoginIndividuationId != DeviceInfo.getLoginLocalId(activity)) {
            activity.currentLoginIndividuationId = DeviceInfo.getLoginLocalId(activity)
            reloadStoreTop()
        }

        // The callback is cleared before posting, so the script runs with no callback set.
        val jsEvaluator = webViewClient.webViewClient.jsEvaluator
        jsEvaluator.callback = null
        jsEvaluator.handler.post(JsEvaluateRunnable(
                webView,
                "window.PublusX1.product.update_product_info();",
                jsEvaluator,
                null
        ))

        // The recommended-update alert is shown only when no forced update was launched.
        if (!FragmentUtils.launchForcedUpdateIfRequired(this)) {
            FragmentUtils.alertRecommendedUpdate(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lifecycleCallbacksLazy.value.forEach { it.onSaveInstanceState(outState) }
    }

    /**
     * Every error message goes through this method, so each error dialog uses the ERROR_DIALOG
     * tag.
     */
    private fun showErrorDialog(message: String) {
        ActivityUtils.showDialogSafely(
                this,
                DialogBuilder.newInstance(this, null, null, message),
                FragmentTag.ERROR_DIALOG.name
        )
    }

    /**
     * Called once the splash has finished, taking the place of the failover save check that
     * onCreate runs when the splash is skipped.
     */
    override fun dismiss() {
        // スプラッシュ画面の表示が終わったので
        // フェイルオーバーのテストパケット投稿をここで実行する。
        if (AppFiles.needsFailoverSave(this)) {
            startFailoverSave()
        }
    }

    override fun onBackPressed() {
        when {
            // Stops any load in progress before going back; when there is no history left, the
            // default back handling runs.
            webView.canGoBack() -> {
                webView.stopLoading()
                webView.goBack()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SdkHelper.closeWebView(this, webView)
    }

    override fun onPause() {
        super.onPause()
        webView.pauseTimers()
    }

    inner class WebViewClientListener : PageLoadController.PageLoadListener {
        override fun setForwardEnabled(isEnabled: Boolean) {
            forwardButton.isEnabled = isEnabled
        }

        override fun setBackEnabled(isEnabled: Boolean) {
            backButton.isEnabled = isEnabled
        }

        /**
         * Returning true means the navigation was handled here and the WebView does not load it;
         * false lets the WebView load it. Only a move from a reward site to a host that is neither
         * the store nor a reward site opens in the external browser. A move that starts on the
         * store domain always stays in the WebView.
         */
        override fun onUrlOverride(url: String?): Boolean {
            if (url != null) {
                try {
                    val newUrl = URL(url)
                    val currentUrl = webViewClient.currentUrl
                    // 報酬サイトから、ストアでも報酬サイトでもないドメインへ遷移する場合
                    if (currentUrl != null &&
                            isRewardSiteDomain(currentUrl) &&
                            newUrl.host != getString(R.string.domain) &&
                            !isRewardSiteDomain(newUrl)) {
                        // 外部アプリケーション（ブラウザ）を使用して開く
                        val uri = Uri.parse(newUrl.toString())
                        ActivityUtils.openInBrowser(this@StoreWebViewActivity, uri)
                        return true
                    }
                } catch (e: MalformedURLException) {
                    // 解析できない URL は WebView での読み込みに任せる
                }
            }
            // A null URL, a malformed URL and every other kind of navigation end up here.
            return false
        }

        override fun onLoadError() {
            showErrorDialog(getString(R.string.error_store_server_connection_failure_message))
        }

        override fun onLoadProgressComplete() {
            // Fully qualified, so this is app.sync.TaskRunnable and not the imported
            // app.tasks.TaskRunnable used in onLoadStarted.
            runOnUiThread(app.sync.TaskRunnable(this@StoreWebViewActivity, 1))

            showFooter()
        }

        override fun onLoadStarted() {
            // 画面毎にロード中を表示
            runOnUiThread(TaskRunnable(this@StoreWebViewActivity, 1))
        }

        override fun onLoadFinished() {
            // The cart cookie and login state can change with any page, so both are refreshed
            // after every finished load.
            updateCartBadge()
            updateAuthButtons()

            // 自動ログインなどで不要なページが履歴にある場合に履歴をクリアする
            if (needsHistoryClear) {
                webView.clearHistory()
                needsHistoryClear = false
            }
        }

        /**
         * The host must match exactly, so a subdomain of a listed domain does not count.
         */
        fun isRewardSiteDomain(url: URL): Boolean {
            val domainList = resources.getStringArray(R.array.reward_site_domain_list)
            return domainList.contains(url.host)
        }
    }

    inner class ScrollTouchListener : TouchActionHandler {
        private var scrollingDown = false
        /**
         * Holds the last value passed to onTouchAction and returned by getGestureState; it is -1
         * until the first touch action arrives.
         */
        private var scrollPosition: Int = -1

        override fun onTouchAction(action: Int) {
            scrollPosition = action
        }

        override fun getGestureState(): Int = scrollPosition

        override fun onDragEnd() = hideFooter(true)

        override fun onTap() = showFooter()

        /**
         * Returns the scrollingDown flag set in onScrollChanged.
         */
        override fun isHorizontalDrag(): Boolean = scrollingDown

        private fun setScrollingDown(value: Boolean) {
            scrollingDown = value
        }

        override fun onScrollChanged(
                l: Int,
                t: Int,
                oldl: Int,
                oldt: Int
        ) {
            // True only when the vertical offset grew. An unchanged offset counts as not scrolling
            // down.
            setScrollingDown(t > oldt)
        }

    }

    internal fun hideFooter(animation: Boolean) {
        // Returns early when the footer is already hidden, so an animation is never attached to a
        // footer that is not showing.
        if (footer.visibility == View.GONE) {
            return
        }

        if (animation) {
            footer.animation = AnimationUtils.loadAnimation(this, R.anim.view_bottom_out)
        }

        footer.visibility = View.GONE
    }

    private fun showFooter() {
        // 表示済み、またはキーボード表示中の場合は表示しない
        val reject = footer.visibility == View.VISIBLE || isKeyboardShown()
        if (reject) {
            return
        }

        // The slide-in animation is attached before the visibility change, so the footer animates
        // as it appears.
        footer.animation = AnimationUtils.loadAnimation(this, R.anim.view_bottom_in)
        footer.visibility = View.VISIBLE
    }

    /**
     * キーボードが表示されているかチェックする。
     */
    internal fun isKeyboardShown(): Boolean {
        // 高さに占めるキーボードが表示されているかの割合（=0.3333）
        val visiblePercent = 1.0 / 3.0 // 33%
        // rootView.rootView is the window's topmost view, and rootView is the R.id.root_view
        // layout, so heightDiff is the height the layout has lost, mostly to the keyboard. For
        // example, with a 1920-pixel window the threshold is 640: a 1200-pixel layout gives a
        // difference of 720, which counts as the keyboard being shown, while a 1500-pixel layout
        // gives 420, which does not.
        val heightDiff = (rootView.rootView.height - rootView.height)
        val heightTh = (rootView.rootView.height * visiblePercent)
        return heightDiff > heightTh
    }
}
