/*
 * Runs one synchronous page query against the Realm content repository, ordered by the given sort
 * key, pairs the found entities with their licenses, and emits them with the repository's total
 * count before completing.
 */
package launcher.callbacks

import app.bookshelf.BookshelfFactory
import app.content.BookshelfItem
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.paging.CountedEntities
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.login.LauncherAppLinksActivity
import rx.Observable
import rx.Subscriber

class ContentLoadAction(
    val activity: LauncherAppLinksActivity,
    val sortKey: ContentSortKey,
    val startValue: Int?,
    val endValue: Int?,
) :
    Observable.OnSubscribe<CountedEntities<Pair<BookshelfItem, ContentBody?>>> {
    override fun call(subscriber: Subscriber<in CountedEntities<Pair<BookshelfItem, ContentBody?>>>) {
        val repository = BookshelfFactory.createRealmContentRepository(activity)
        val condition = FindContentCondition(sortKey)
        // A null startValue or endValue keeps whatever offset or page size FindContentCondition
        // defaults to.
        startValue?.let {
            condition.offset = it
        }
        endValue?.let {
            condition.perPage = it
        }
        val result = repository.findContents(
            condition,
            false,
        )
        // The position is advanced before onNext, so ContentListSubscriber compares the already
        // updated position with the total count.
        activity.bookshelfPosition += result.entities.size
        val zip = ContentStorage.zipWithLicenses(
            activity,
            result.entities
        )
        subscriber.onNext(
            CountedEntities(
                result.totalCount,
                zip
            )
        )
        subscriber.onCompleted()
    }
}
