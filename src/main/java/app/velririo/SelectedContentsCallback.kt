/*
 * An RxJava source that, on subscribe, removes the stored data of a list of shelf items in one
 * storage call and then emits one Unit and completes. Any exception goes to onError instead, and a
 * detached fragment fails before storage is touched.
 */
package app.velririo

import app.bookshelf.series.AllContentsFragment
import app.bookshelf.series.AppFiles
import app.content.BookshelfItem
import app.content.store.ContentIdListAction
import app.content.store.ContentStorage
import rx.Observable
import rx.Subscriber

/**
 * Deletes the downloaded data (stored bodies and files) of the given items; the purchases stay on
 * the shelf. Emits once when done. Placeholders (null) are skipped.
 */
class SelectedContentsCallback(
    private val items: List<BookshelfItem?>,
    private val fragment: AllContentsFragment
) : Observable.OnSubscribe<Unit> {

    override fun call(subscriber: Subscriber<in Unit>) {
        try {
            // Throws if the fragment is no longer attached to a context.
            val context = fragment.context!!
            // Null placeholders drop out here, so [a, null, b] gives [a.id, b.id]. An empty list
            // still goes to storage.
            val contentIds = items.mapNotNull { it?.id }
            ContentStorage.withFileSystem(
                ContentStorage.getContentDatabase(context),
                AppFiles.getStorageRoot(context),
                ContentIdListAction(contentIds)
            )
            subscriber.onNext(Unit)
            subscriber.onCompleted()
        } catch (e: Exception) {
            subscriber.onError(e)
        }
    }
}
