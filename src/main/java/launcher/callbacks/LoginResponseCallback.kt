/*
 * Turns the login assertion response into either a move to the bookshelf or an error dialog. Only
 * an HTTP success with returnCode 0 while isLoggedIn holds leads onward: it posts
 * sessionComposable to the main thread, launches BookshelvesActivity in a cleared task and
 * finishes this activity. Every other outcome picks a string resource, sometimes with server text,
 * and passes it with the ERROR_DIALOG tag to startAuthentication.
 */
package launcher.callbacks

import android.content.Intent
import app.api.AssertionResponse
import app.api.extractErrorMessage
import app.rental.expiry.SessionState
import app.lifecycle.ActivityWrapper
import app.sync.SyncScheduler
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.login.LauncherAppLinksActivity
import com.talbeza.android.publus.login.LauncherAppLinksActivity.FragmentTag
import com.talbeza.android.publus.login.LauncherAppLinksActivity.RequestCode
import java.net.HttpURLConnection
import jp.omni7.sevennet_br.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginResponseCallback(val activity: LauncherAppLinksActivity) :
    Callback<AssertionResponse> {

    override fun onResponse(
        call: Call<AssertionResponse>,
        response: Response<AssertionResponse>
    ) {
        val tag: String?
        val result: String?
        if (response.isSuccessful) {
            // A successful response is assumed to carry a body; a null body throws here.
            val pr_result = response.body()!!
            val code = pr_result.returnCode
            when (code) {
                0 -> {
                    if (LauncherAppLinksActivity.isLoggedIn(activity)) {
                        // ログイン成功後処理を行う
                        ActivityWrapper.postToMainThread(activity.sessionComposable)
                        // A stored content_id of 0 means no pending content, and the plain
                        // bookshelf intent is started; any other value opens that content with
                        // ACTION_VIEW and KEY_CONTENT_ID.
                        val storedValue =
                            activity.storedContentIdProvider.preferences.getLong("content_id", 0L)
                        val intent =
                            Intent(activity, BookshelvesActivity::class.java)
                        if (storedValue != 0L) {
                            intent.action = Intent.ACTION_VIEW
                            intent.putExtra("KEY_CONTENT_ID", storedValue)
                            // Paging state is reset before openBookshelf so ContentListSubscriber
                            // starts over: no items, position 0, no old subscriptions, a pending
                            // load, and loginInProgress false, which lets onCompleted keep
                            // loading.
                            activity.items.clear()
                            activity.bookshelfPosition = 0
                            activity.subscriptions.clear()
                            activity.bookshelfPending.set(true)
                            activity.loginInProgress.set(false)
                            // Sync is cancelled, the SessionState singleton is marked active while
                            // holding its monitor, and sync is then started again.
                            SyncScheduler.cancel()
                            val sessionState = SessionState.getInstance()
                            synchronized(sessionState) {
                                sessionState.active = true
                            }
                            SyncScheduler.start(activity)
                            LauncherAppLinksActivity.openBookshelf(activity, ContentSortKey.BY_LAST_READ_AT, 0)
                        }
                        // NEW_TASK with CLEAR_TASK makes the bookshelf the root of a fresh task;
                        // the 0,0 transition suppresses the animation, and finish() ends this
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        activity.startActivityForResult(intent, RequestCode.BOOKSHELF.rawValue)
                        activity.overridePendingTransition(0, 0)
                        activity.finish()
                        return
                    }
                    // アカウントログインに失敗した場合
                    result = activity.getString(R.string.error_alert_login)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                    return
                }
                1 -> {
                    // Code 1 shows the server's errorMessage inside the error_alert_login_other
                    // text.
                    val errorMessage = pr_result.errorMessage
                    result = activity.getString(R.string.error_alert_login_other, errorMessage)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                }
                2 -> {
                    result = activity.getString(R.string.error_alert_assertion_code_error)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                }
                3 -> {
                    result = activity.getString(R.string.error_alert_device_limit_exceed)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                }
                4 -> {
                    result = activity.getString(R.string.error_alert_account_limit_exceed)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                }
                else -> {
                    result = activity.getString(R.string.error_alert_login)
                    tag = FragmentTag.ERROR_DIALOG.name
                    LauncherAppLinksActivity.startAuthentication(activity, result, tag)
                }
            }
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
            result = activity.getString(R.string.error_alert_login_forced_logout)
            tag = FragmentTag.ERROR_DIALOG.name
            LauncherAppLinksActivity.startAuthentication(activity, result, tag)
        } else if (response.code() == 426) {
            result = activity.getString(R.string.error_alert_login_forced_update)
            tag = FragmentTag.ERROR_DIALOG.name
            LauncherAppLinksActivity.startAuthentication(activity, result, tag)
        } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
            // A 503 shows the server message when present and non-blank; for example, a message of
            // only spaces trims to empty and falls back to the default maintenance text.
            result = extractErrorMessage(response, LauncherAppLinksActivity.getLoginApiConfiguration().errorJsonAdapter)
                ?.takeUnless { it.trim().isEmpty() }
                ?: activity.getString(R.string.alert_maintenance_message_default)
            tag = FragmentTag.ERROR_DIALOG.name
            LauncherAppLinksActivity.startAuthentication(activity, result, tag)
        } else {
            // Other statuses append the raw error body to the generic login error; errorBody() is
            // assumed non-null.
            result = (activity.getString(R.string.error_alert_login)
                    + response.errorBody()!!.string())
            tag = FragmentTag.ERROR_DIALOG.name
            LauncherAppLinksActivity.startAuthentication(activity, result, tag)
        }
    }

    /**
     * Any transport failure, whatever the throwable, shows the timeout message.
     */
    override fun onFailure(call: Call<AssertionResponse>, throwable: Throwable) {

        val message = activity.getString(R.string.error_alert_login_timeout)
        val tag = FragmentTag.ERROR_DIALOG.name
        LauncherAppLinksActivity.startAuthentication(activity, message, tag)
    }
}
