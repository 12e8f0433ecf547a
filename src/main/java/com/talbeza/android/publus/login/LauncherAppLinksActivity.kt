/*
 * Routes an incoming view link by its "type" query parameter, using the "login" cookie of the web
 * view base URL as the login test. A "bookshelf" or missing type without that cookie goes to the
 * login web view, or to an assertion check whose reply goes to LoginResponseCallback. A "viewer"
 * type with the cookie clears the stored content ID and fetches the content named by "content_id"
 * for OpenContentCallback. If no branch takes over, a logged-in user gets the bookshelf, with any
 * stored content ID. Otherwise the login screen opens and sample content is deleted.
 */
package com.talbeza.android.publus.login

import rx.subscriptions.CompositeSubscription
import actions.ContentActionHandler
import android.content.Intent
import android.os.Bundle
import app.api.ApiClient
import app.api.ApiConfig
import app.api.LoginApiClient
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import app.rental.expiry.DialogFactory
import app.rental.expiry.SessionState
import app.bookshelf.series.AppFiles
import launcher.callbacks.ContentListSubscriber
import launcher.callbacks.ContentLoadAction
import launcher.callbacks.LoginResponseCallback
import app.prefs.PreferencesHolder
import launcher.callbacks.OpenContentCallback
import app.lifecycle.ActivityWrapper
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import app.error.EbookCookieManager
import app.error.SessionInitializer
import app.content.store.ContentStorage
import app.sync.SyncScheduler
import app.ui.util.ActivityUtils
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Point d'entrée des App Links : selon le paramètre « type », ouvre l'étagère, le lecteur ou l'écran de connexion.
 */
class LauncherAppLinksActivity : GenericPublusApplicationActivity() {
    /**
     * Assigned in onCreate; reading it earlier, for example through sessionList, throws because it
     * is lateinit.
     */
    internal lateinit var sessionComposable: ActivityWrapper

    /**
     * Holds the preferences where "content_id" is stored as a long, with 0 meaning no content.
     */
    internal lateinit var storedContentIdProvider: PreferencesHolder
    /**
     * Collects the content-load subscriptions started by openBookshelf, so a new load can clear
     * the old ones first.
     */
    internal var subscriptions = CompositeSubscription()

    /**
     * Emptied, and bookshelfPosition set to 0, before each bookshelf load started from this
     * activity.
     */
    internal var items = ArrayList<Any?>()
    internal var bookshelfPosition: Int = 0

    /**
     * Set to false when the bookshelf path starts.
     */
    internal val loginInProgress = AtomicBoolean(/*initialValue*/ false)

    /**
     * Set to true when the bookshelf path with a stored content ID starts.
     */
    internal val bookshelfPending = AtomicBoolean(/*initialValue*/ false)

    companion object {
        // Zero, so or-ing it into the intent flags adds nothing.
        private val NO_FLAGS = 0

        // Static entry points that forward to the instance methods, so holders of an activity
        // reference can show the error dialog, test login or start a load.
        @JvmStatic
        fun startAuthentication(activity: LauncherAppLinksActivity, message: String, tag: String) =
            activity.showErrorDialog(message, tag)

        @JvmStatic
        fun isLoggedIn(activity: LauncherAppLinksActivity) = activity.hasLoginCookie()

        @JvmStatic
        fun openBookshelf(activity: LauncherAppLinksActivity, contentSortKey: ContentSortKey, scrollPos: Int?) =
            activity.openBookshelf(contentSortKey, scrollPos)

        // Creates the shared LoginApiClient from ApiConfig.instance on first use and returns it
        // afterwards; the !! throws if ApiConfig.instance is still null at that point.
        fun getLoginApiConfiguration(): LoginApiClient {
            if (LoginApiClient.instance == null) {
                LoginApiClient.instance = LoginApiClient(ApiConfig.instance!!)
            }
            return LoginApiClient.instance as LoginApiClient
        }
    }

    /**
     * Evaluated on first access, so it must not be read before onCreate assigns sessionComposable.
     */
    private val sessionList = lazy { listOf(sessionComposable) }

    enum class RequestCode constructor(val rawValue : Int) {
        LOGINWEBVIEW(1),
        BOOKSHELF(2)
    }

    /**
     * onPositiveClick compares these by name against the dialog tag to choose what to do next.
     */
    enum class FragmentTag {
        ERROR_DIALOG,
        ERROR_DIALOG_AND_OPEN_BOOKSHELF

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionComposable = ActivityWrapper(this)
        storedContentIdProvider = PreferencesHolder(this)
        val intent = intent

        // Becomes true once a link branch has taken over navigation, which skips the fallback
        // further down.
        var redirected = false
        if (Intent.ACTION_VIEW == intent.action) {
            val uri = intent.data
            if (uri != null) {
                val type = uri.getQueryParameter("type")
                // A link without a "type" parameter is handled the same as "bookshelf"; a
                // logged-in user falls through to the fallback.
                if ((type == "bookshelf") || type == null) {
                    if (!hasLoginCookie()) {
                        val camelCaseCode = uri.getQueryParameter("assertionCode")
                        val snakeCaseCode = uri.getQueryParameter("assertion_code")
                        // When a link has both spellings, the camel-case value wins.
                        val assertionCode = camelCaseCode ?: snakeCaseCode
                        if (assertionCode == null) {
                            startLoginWebView()
                        } else {
                            getLoginApiConfiguration().service.checkAssertion(assertionCode)
                                .enqueue(LoginResponseCallback(this))
                        }
                        // Set even while the assertion check is still running, so the fallback
                        // does not also open a screen.
                        redirected = true
                    }
                } else if ("viewer" == type && hasLoginCookie()) {
                    // Remet à 0 l'ID de contenu mémorisé.
                    storedContentIdProvider.preferences.edit().putLong("content_id", 0L).commit()

                    val contentId = uri.getQueryParameter("content_id")
                    if (contentId != null) {
                        // With no "content_id" in the link, redirected stays false, and the
                        // fallback reads the stored ID just reset to 0 and opens a plain
                        // bookshelf.
                        redirected = true
                        // Creates the shared ApiClient from the common configuration on first use.
                        if (ApiClient.instance == null) {
                            ApiClient.instance =
                                ApiClient(ApiConfigurationCommon.instance)
                        }
                        val configuration = ApiClient.instance as ApiClient
                        configuration.service.getContentId(contentId)
                            .enqueue(OpenContentCallback(this))
                    }
                }
            }
        }

        if (!redirected) {
            if (hasLoginCookie()) {
                // A stored ID of 42, for example, makes the bookshelf intent an ACTION_VIEW
                // carrying KEY_CONTENT_ID 42; 0 leaves it a plain launch.
                val contentId = storedContentIdProvider.preferences.getLong("content_id", 0L)
                val bookshelf = Intent(this, BookshelvesActivity::class.java)
                if (contentId != 0L) {
                    bookshelf.action = Intent.ACTION_VIEW
                    bookshelf.putExtra("KEY_CONTENT_ID", contentId)
                    // Resets the list state and pending subscriptions before a new load, so
                    // results of an earlier load are not mixed in.
                    items.clear()
                    bookshelfPosition = 0
                    subscriptions.clear()
                    bookshelfPending.set(true)
                    loginInProgress.set(false)

                    val syncScheduler = SyncScheduler
                    // Cancels any running sync before marking the session active and starting it
                    // again.
                    syncScheduler.cancel()
                    val sessionState = SessionState.getInstance()
                    // The active flag is written while holding the SessionState instance's lock.
                    synchronized(sessionState) {
                        sessionState.active = true
                    }
                    syncScheduler.start(this)
                    // Starts the async content load sorted by last read time, with scroll position
                    // 0.
                    openBookshelf(ContentSortKey.BY_LAST_READ_AT, 0)
                }
                // CLEAR_TASK with NEW_TASK makes the bookshelf the root of a fresh task before
                // this activity finishes.
                bookshelf.addFlags(NO_FLAGS or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(bookshelf, RequestCode.BOOKSHELF.rawValue)
                overridePendingTransition(0, 0)
                finish()
            } else {
                // Non connecté : ouvre l'écran de connexion.
                startLoginWebView()
                // Only on first creation, so a recreated activity does not start another sample
                // deletion.
                if (savedInstanceState == null) {
                    ContentStorage.deleteSampleAsync(AppFiles.getStorageRoot(this))
                        .always(ContentActionHandler(this, 0))
                }
            }
        }
    }

    override fun onPositiveClick(requestCode: Int, tag: String, args: Bundle) {
        super.onPositiveClick(requestCode, tag, args)

        if (tag == FragmentTag.ERROR_DIALOG.name) {
            startLoginWebView()
        }

        // Repeats the fallback bookshelf path of onCreate, including the stored-ID case.
        if (tag == FragmentTag.ERROR_DIALOG_AND_OPEN_BOOKSHELF.name) {
            val contentId = storedContentIdProvider.preferences.getLong("content_id", 0L)
            val bookshelf = Intent(this, BookshelvesActivity::class.java)
            if (contentId != 0L) {
                bookshelf.action = Intent.ACTION_VIEW
                bookshelf.putExtra("KEY_CONTENT_ID", contentId)
                items.clear()
                bookshelfPosition = 0
                subscriptions.clear()
                bookshelfPending.set(true)
                loginInProgress.set(false)

                val syncScheduler = SyncScheduler
                syncScheduler.cancel()
                val sessionState = SessionState.getInstance()
                synchronized(sessionState) {
                    sessionState.active = true
                }
                syncScheduler.start(this)
                openBookshelf(ContentSortKey.BY_LAST_READ_AT, 0)
            }

            bookshelf.addFlags(NO_FLAGS or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(bookshelf, RequestCode.BOOKSHELF.rawValue)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    override fun onNegativeClick(args: Bundle, tag: String) {
        super.onNegativeClick(args, tag)
    }

    /** Lien vers l'affichage Custom Tabs.  */
    private fun startLoginWebView() {
        // Opens the login activity without a transition and finishes this one, so this screen is
        // never returned to.
        val loginWebView = Intent(this, LoginWebViewActivity::class.java)
        startActivityForResult(loginWebView, RequestCode.BOOKSHELF.rawValue)
        overridePendingTransition(0, 0)
        finish()
    }

    private fun openBookshelf(contentSortKey: ContentSortKey, scrollPos: Int?) {
        // Loads content on a new thread and delivers results to ContentListSubscriber on the main
        // thread; the subscription is kept so it can be cleared later.
        val subscription = Observable.create(ContentLoadAction(this, contentSortKey, scrollPos, null))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ContentListSubscriber(this, contentSortKey))
        subscriptions.add(subscription)
    }

    /** Affiche une boîte de dialogue d'erreur avec le message et l'étiquette donnés. */
    fun showErrorDialog(message: String, tag: String) {
        val dialog = DialogFactory.newInstance(this, null, null, message)
        // Sends the dialog's button clicks back to onPositiveClick and onNegativeClick of this
        // activity.
        dialog.callbacks = this
        ActivityUtils.showDialogSafely(this, dialog, tag)
    }

    /**
     * True only when the cookie manager's parsed "login" cookie for the web view base URL equals
     * "true"; a missing or other value gives false.
     */
    fun hasLoginCookie(): Boolean {
        val urlParser = SessionInitializer.getWebViewUrlParser()
        val uri = urlParser.baseUrl.toURI()
        val cookieManager = EbookCookieManager.getInstance()
        val cookies = cookieManager.parseCookies(uri)
        return cookies["login"] == "true"
    }

    /**
     * The super call is left out, so the back key does not close this screen.
     */
    override fun onBackPressed() {
        /*No Op*/
    }
}
