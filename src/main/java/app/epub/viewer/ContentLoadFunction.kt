package app.epub.viewer

import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import com.talbeza.android.publus.epub.EpubViewerActivity
import content.ContentDescription
import core.ContentException
import core.HttpClientFactory
import database.AppDatabase
import deferred.ResultListener
import forward.RejectForwarder
import kotlin.Pair
import kotlin.Unit
import loader.ContentReloadCallback
import promise.Promise
import request.ContentRequest
import store.ContentStore
import sync.ContentDescriptionSyncer
import sync.SyncDoneCallback
import sync.SyncFailCallback

/**
 * Resolves a ContentRequest to a Pair of the request and its ContentDescription, syncing from the
 * server first when needed.
 */
class ContentLoadFunction(private val activity: EpubViewerActivity, private val contentId: Long) : ResultListener {
    override fun apply(o: Any?): Promise<Any?, Any?, Any?> {
        val type = o as ContentRequest
        val deferred = Promise<Any?, Any?, Any?>()
        val contentRepo = activity.contentRepository
        var jdata: ContentDescription? = null
        // A ContentException leaves jdata null, which forces the sync path below.
        try {
            jdata = contentRepo.getContentDescription(contentId, true)
        } catch (ignored: ContentException) {}
        // Fetch the description from the server when it is missing locally or a resync is pending.
        if (jdata == null || activity.isSyncContentDescriptionRequired) {
            val d2 = Promise<Any?, Any?, Any?>()
            val client = HttpClientFactory.create(activity)
            val syncer = ContentDescriptionSyncer(
                OriginalContentApiRepository(BookshelfApiConfiguration.getInstance(), client),
                ContentStore(AppDatabase.getInstance(activity))
            )
            val syncDeferred = Promise<Unit, ContentException, Unit>()
            syncer.sync(listOf(contentId), 0, SyncDoneCallback(syncDeferred), SyncFailCallback(syncDeferred))
            // d2 links the sync to deferred: success reloads the description, failure falls back
            // to any local copy through ContentResultCallback.
            syncDeferred.done(ContentReloadCallback(activity, contentId, d2, 1))
            syncDeferred.fail(RejectForwarder(d2, 2))
            d2.done(ContentDownloadListener(activity, deferred, type))
            d2.fail(ContentResultCallback(jdata, deferred, type))
        } else {
            // A local copy with no pending resync resolves at once, without any network call.
            deferred.resolve(Pair(type, jdata))
        }
        return deferred
    }
}
