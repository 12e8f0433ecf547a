/*
 * Groups callbacks chosen by a kind number and two untyped fields, target and payload. It reports
 * a result or error to a task source, checks whether any event row exists for a context, writes or
 * replaces records inside a Realm transaction and resolves a promise, and opens a settings web
 * view for certain link preferences. Callers must pass the types each callback casts to.
 */
package app.data.realm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.preference.Preference
import com.talbeza.android.publus.setting.LinkPreference
import com.talbeza.android.publus.setting.SettingFragment
import com.talbeza.android.publus.setting.SettingWebViewActivity
import com.talbeza.android.publus.setting.SettingWebViewActivity.Companion.SettingScreen
import app.content3.RealmContentCache
import app.velririo.DeviceTimeSyncer
import app.velririo.RealmDRM
import event.ContentItem
import eventstore.EventStore
import io.realm.Realm
import jp.omni7.sevennet_br.R
import promise.Promise
import report.ReportResult
import tasks.TaskSource

class TaskCallback : Realm.a_2, Preference.OnPreferenceClickListener, EventStore.Transform {
    fun handleResult(e: Exception?) {
        val source = target as TaskSource
        val result = payload as ReportResult
        // A non-null exception wins; the payload result is set only when e is null.
        if (e != null) {
            source.setError(e)
        } else {
            source.setResult(result)
        }
    }

    override fun apply(o: Any?): Any? {
        val store = target as EventStore
        val context = payload as ContentItem
        val database = o as SQLiteDatabase
        val contextId = EventStore.getContextId(database, context)
        // Returns false without querying when the context has no id; otherwise true exactly when
        // at least one event row references it.
        return if (contextId == null) {
            false
        } else {
            // LIMIT 1 stops at the first match, moveToNext reports whether a row came back, and
            // use closes the cursor.
            store.getDb().rawQuery(
                    "SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                    arrayOf<String?>(contextId.toString())
            ).use { it.moveToNext() }
        }
    }

    override fun d(realm: Realm) {
        // Kind 0 takes a UrlCacheEntry, kind 1 a RealmDRM with a DeviceTimeSyncer, and any other
        // kind a RealmContentCache; kind 0 and the last branch resolve the promise with true after
        // the write.
        when (kind) {
            0 -> {
                val thumbnail = target as UrlCacheEntry
                val deferred = payload as Promise<Any?, Any?, Any?>
                realm.V(thumbnail)
                deferred.resolve(true)
            }
            1 -> {
                val realmDRM = target as RealmDRM
                val syncer = payload as DeviceTimeSyncer
                // The copy takes its date from the syncer's device time rather than the system
                // clock.
                val updated = RealmDRM.copyOf(realmDRM, null, syncer.deviceTime.currentDate(), null, 5)

                // replaces every stored DRM record with the updated one
                realm.where(RealmDRM::class.java).f().a()

                realm.b0(updated)
            }
            else -> {
                val cacheData = target as RealmContentCache
                val deferred = payload as Promise<Any?, Any?, Any?>
                realm.V(cacheData)
                deferred.resolve(true)
            }
        }
    }

    val kind: Int
    val target: Any?
    val payload: Any?

    constructor(kind: Int, target: Any?, payload: Any?) {
        // Unlike BackendTask, kind comes first among the constructor arguments.
        this.kind = kind
        this.target = target
        this.payload = payload
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val pref = target as LinkPreference
        val fragment = payload as SettingFragment
        val url = pref.url
        val titleId = pref.titleId
        // Only the delete-account, about-app and help titles map to a screen; any other title
        // leaves screen null.
        val screen: SettingScreen? = when (titleId) {
            R.string.pref_delete_account -> {
                SettingScreen.DELETE_ACOUNT
            }
            R.string.pref_open_about_app -> {
                SettingScreen.ABOUT_APP
            }
            R.string.pref_open_help -> {
                SettingScreen.HELP
            }
            else -> null
        }
        // Both a URL and a screen are needed, otherwise nothing opens, yet true is still returned;
        // for example a help link with a URL opens the HELP screen.
        if (url != null && screen != null) {
            val context: Context = fragment.context!!
            val link = pref.url!!
            // All three screens share the OPEN_HELP_WEBVIEW request code, so the result code alone
            // does not say which screen returned.
            fragment.startActivityForResult(
                    SettingWebViewActivity.createIntent(context, link, screen),
                    SettingFragment.RequestCode.OPEN_HELP_WEBVIEW.rawValue
            )
        }
        return true
    }
}
