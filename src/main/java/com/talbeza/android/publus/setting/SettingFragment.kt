/*
 * Preference screen for settings: it loads preferences from XML, attaches a click listener to each
 * known key, and logs out by marking the shared session inactive and re-initializing the session
 * asynchronously. Keys come from string resources read lazily, so they are available only once the
 * fragment has a context. The companion builds the shared API services on first use and shows the
 * logout error dialog.
 */
package com.talbeza.android.publus.setting

import android.app.AlertDialog
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.api.ApiConfig
import app.api.ApiServices
import app.bookshelf.series.AppFiles
import app.bookshelf.series.BookshelfCallbackHandler
import app.data.realm.BackendTask
import app.data.realm.TaskCallback
import app.error.SessionInitializer
import app.rental.expiry.SessionState
import app.setting.listener.LogoutPreferenceClickListener
import app.setting.listener.SettingCallback
import jp.omni7.sevennet_br.R

class SettingFragment : PreferenceFragmentCompat() {

    companion object {
        const val NO_REQUEST = 0

        /**
         * Creates the shared ApiServices from ApiConfig on the first call and returns that same
         * instance afterwards; ApiConfig.instance must already be set.
         */
        fun getLogoutConfiguration() : ApiServices {
            if (ApiServices.instance == null) {
                ApiServices.instance = ApiServices(ApiConfig.instance!!)
            }
            return ApiServices.instance ?: throw NullPointerException("null cannot be cast to non-null type com.talbeza.android.publus.login.api.LogoutApiConfiguration")
        }

        fun showLogoutErrorDialog(fragment: SettingFragment)
        {
            val title = fragment.getString(R.string.error_alert_logout_title)
            val message = fragment.getString(R.string.error_alert_logout)
            val builder = AlertDialog.Builder(fragment.activity)
            // The dialog has only an OK button, which just dismisses it.
            builder.setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
        }
    }

    @Suppress("unused")
    enum class RequestCode(val rawValue: Int) {
        /**
         * Request codes start above NO_REQUEST, giving 1, 2 and 3.
         */
        SETTING_SAVE_LOCATION        (NO_REQUEST + 1),
        OPEN_HELP_WEBVIEW            (NO_REQUEST + 2),
        OPEN_DELETE_ACCOUNT_WEBVIEW  (NO_REQUEST + 3)
    }

    /**
     * Reading these lazy keys before the fragment is attached throws, since context is null then.
     */
    private val showUndownloadedKey : String by lazy { context!!.getString(R.string.key_pref_show_undownloaded) }
    private val saveLocationKey: String by lazy { context!!.getString(R.string.key_pref_save_location) }
    private val logoutKey: String by lazy { context!!.getString(R.string.key_pref_logout) }
    private val deleteAccountKey: String by lazy { context!!.getString(R.string.key_pref_delete_account) }

    private val linkPreferenceKeys: List<String> by lazy {
        listOf(
                context!!.getString(R.string.key_pref_open_help),
                context!!.getString(R.string.key_pref_open_about_app)
        )
    }
    /**
     * 各Preferenceにクリック時の処理を設定する.
     * preferenceで指定されたキーに従って、処理を行う.
     * @param savedInstanceState この画面が一時状態で復帰される際に渡される状態情報
     * @param rootKey ActivityがPreferenceScreenのフラグメントを作成する場合に間に入るキー
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        // A key with no matching preference gets no listener.
        findPreference<Preference>(saveLocationKey)?.onPreferenceClickListener = BookshelfCallbackHandler(this)
        findPreference<Preference>(logoutKey)?.onPreferenceClickListener = LogoutPreferenceClickListener(this)
        findPreference<Preference>(deleteAccountKey)?.onPreferenceClickListener = BackendTask(this, 1)
        for (key in linkPreferenceKeys) {
            // Every link key must name a LinkPreference; a missing or different preference makes
            // this cast throw.
            val preference = findPreference<Preference>(key) as LinkPreference
            preference.onPreferenceClickListener = TaskCallback(3, preference, this)
        }
    }

    /**
     * ログイン状態を解除し、セッションを初期化し直す.
     */
    fun logout() {
        val sessionState = SessionState.getInstance()
        // The flag is written while holding the session object's lock.
        synchronized(sessionState) {
            sessionState.active = false
        }
        val sessionInitializeFuture = SessionInitializer.initialize(context!!, AppFiles.getStorageRoot(context!!))
        // The listener runs when session initialization finishes, after this method has returned.
        sessionInitializeFuture.addOnCompleteListener(SettingCallback(this, 0))
    }
}
