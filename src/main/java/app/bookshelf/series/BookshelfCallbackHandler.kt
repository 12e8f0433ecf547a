/*
 * Gathers several unrelated callbacks in one class, and each callback first casts the constructor
 * argument target to the type it needs. SeriesBookshelfFragment passes itself and uses the class
 * as the Rx mapper that pairs each content with its stored body. The other callbacks serve a
 * settings click, content deletion, a database cleanup and file removal. Each one assumes target
 * has its own type, so calling a callback whose target has another type throws ClassCastException
 * at the cast.
 */
package app.bookshelf.series

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.preference.Preference
import app.content.BookshelfItem
import app.content.Content
import app.sync.SyncScheduler
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.paging.CountedEntities
import com.talbeza.android.publus.setting.SettingFragment
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import rx.functions.Func1
import java.util.concurrent.TimeUnit

/**
 * Shared callback implementation for several callers; [target] is the object the
 * invoked callback works on.
 */
class BookshelfCallbackHandler(private val target: Any) :
    Func1<CountedEntities<Content>, CountedEntities<Pair<BookshelfItem, ContentBody?>>>,
    h6.d<List<Long>, Any?, Any?, Any?>,
    Preference.OnPreferenceClickListener,
    o1.n_2.a_2<SQLiteDatabase, Any?>,
    h4.a_2.a_3<j3.a_2>,
    q2.a_2<p3.a0_2, Boolean> {

    // Deletes the files of the reported session once the task succeeded
    override fun a(task: q2.g_2<p3.a0_2>): Boolean {
        val controller = target as p3.k0_2
        var deleted = false
        if (task.m()) {
            val result = task.i()
            result.b()
            Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
            val fileStore = controller.b
            val filter = u3.e_2(result.b())
            val files = arrayOf(
                u3.f_2.c(fileStore.c, filter),
                u3.f_2.c(fileStore.e, filter),
                u3.f_2.c(fileStore.d, filter)
            )
            // deleted becomes true before the loop and is not updated per file, so the result only
            // says the successful branch ran; a delete call that returns false is ignored.
            deleted = true
            for (file in u3.f_2.a(*files)) {
                file.delete()
            }
        } else {
            task.h()
        }
        // The else branch leaves deleted false.
        return deleted
    }

    /**
     * The ids are resolved against the bookshelf content directory, and the result of
     * ContentStorage.deleteContentsAsync is returned as it is.
     */
    override fun b(deletedContentIds: List<Long>): j6.d<Any?, Any?, Any?> {
        // target must be a SyncScheduler.ContextHolder, and its context serves both to find the
        // storage root and to perform the deletion.
        val worker = target as SyncScheduler.ContextHolder
        val context = worker.context
        val directory = AppFiles.getStorageRoot(context)
        return ContentStorage.deleteContentsAsync(context, directory, deletedContentIds)
    }

    /**
     * Takes one value from the provider and calls c() on it a second time if the first call
     * returns null. New handlers are installed on the connector only when a non-null handle comes
     * back; otherwise the connector is left untouched.
     */
    override fun c(provider: h4.b_2<j3.a_2>) {
        val connector = target as l3.a_2
        val analytics = provider.get()
        val receiver = n3.d(analytics)
        var handle = analytics.c()
        if (handle == null) {
            Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
            handle = analytics.c()
        }
        if (handle != null) {
            Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
            val breadcrumbHandler = n3.c()
            val eventLogger = n3.b_2(receiver, TimeUnit.MILLISECONDS)
            // Under the connector's lock, each stored entry in connector.c is replayed into the
            // new handler before both fields are swapped, so code that also locks connector never
            // sees the new handler without those earlier entries.
            synchronized(connector) {
                for (breadcrumb in connector.c) {
                    breadcrumbHandler.b(breadcrumb)
                }
                connector.b = breadcrumbHandler
                connector.a = eventLogger
            }
        }
    }

    // Pairs each content of the page with its stored body
    override fun call(page: CountedEntities<Content>): CountedEntities<Pair<BookshelfItem, ContentBody?>> {
        val fragment = target as SeriesBookshelfFragment
        val pairs = page.entities.map { content ->
            val context = fragment.context!!
            Pair(content, ContentStorage.getContentBody(context, content.id))
        }
        // filterDownloadable decides which pairs remain, but totalCount is kept from the source
        // page, so a page with totalCount 10 that loses 3 pairs reports 10 with 7 entities.
        val contents = fragment.filterDownloadable(pairs)
        return CountedEntities(page.totalCount, contents)
    }

    /**
     * target is SQL text to execute. Afterwards every events row with num_attempts of 16 or more
     * is deleted, so a row at 15 stays and one at 16 goes.
     */
    override fun apply(database: SQLiteDatabase): Any? {
        val statement = target as String
        database.compileStatement(statement).execute()
        database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
        return null
    }

    /**
     * Starts the save-location settings screen for a result under the SETTING_SAVE_LOCATION
     * request code; returning true marks the click as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val fragment = target as SettingFragment
        fragment.startActivityForResult(Intent(fragment.context, SettingSaveLocationActivity::class.java),
            SettingFragment.RequestCode.SETTING_SAVE_LOCATION.rawValue)
        return true
    }
}
