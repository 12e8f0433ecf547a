/*
 * Loads the Content for contentId and pairs it with the incoming ContentBody in the returned
 * promise. A local read is used directly unless it is missing or the activity asks for a resync.
 * In that case a one-id batch sync runs. Its outcome reaches ContentDownloadListener on success,
 * or ContentResultCallback on failure, which falls back to the local copy.
 */
package app.epub.viewer

import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.bookshelf.BookshelfFactory
import app.bookshelf.DeferredCompleter
import app.bookshelf.ExceptionDeferredHandler
import app.bookshelf.content.ContentBatchLoader
import app.content.Content
import app.content.model.ContentBody
import app.data.realm.ContentRepository
import app.error.ApiResult
import app.error.SessionInitializer
import deferred.ResultListener
import kotlin.Pair
import kotlin.Unit
import promise.Promise
import ui.handlers.LoadCallback

class ContentLoadFunction(private val activity: EpubViewerActivity, private val contentId: Long) : ResultListener {
    /**
     * Returns before any sync settles, so callers wait on the promise for Pair(body, content).
     */
    override fun apply(o: Any?): Promise<Any?, Any?, Any?> {
        val type = o as ContentBody
        val deferred = Promise<Any?, Any?, Any?>()
        val contentRepo = activity.contentRepository
        var jdata: Content? = null
        // An ApiResult leaves jdata null, which forces the sync path below.
        try {
            jdata = contentRepo.getContent(contentId, true)
        } catch (ignored: ApiResult) {}
        // Fetch the description from the server when it is missing locally or a resync is pending.
        if (jdata == null || activity.isSyncContentDescriptionRequired) {
            val d2 = Promise<Any?, Any?, Any?>()
            val client = SessionInitializer.createStore(activity)
            val syncer = ContentBatchLoader(
                OriginalContentApiRepository(BookshelfApiConfiguration.getInstance(), client),
                ContentRepository(BookshelfFactory.createRealmConfiguration(activity))
            )
            val syncDeferred = j6.d<Unit, ApiResult, Unit>()
            syncer.loadBatch(listOf(contentId), 0, DeferredCompleter(syncDeferred), ExceptionDeferredHandler(syncDeferred))
            syncDeferred.done(LoadCallback(activity, contentId, d2, 1))
            // Forwards a sync failure into d2, so every outcome ends on d2's two handlers.
            syncDeferred.fail { d2.reject(it) }
            d2.done(ContentDownloadListener(activity, deferred, type))
            // For example, a local copy with the resync flag set still resolves if the sync fails,
            // while no local copy means the promise is rejected with the error.
            d2.fail(ContentResultCallback(jdata, deferred, type))
        } else {
            deferred.resolve(Pair(type, jdata))
        }
        return deferred
    }
}
