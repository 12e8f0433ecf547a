/*
 * Loads one page of bookshelf contents on subscribe. It builds a search condition from the sort
 * key, the optional offset, page size and search text, then queries the Realm repository. It
 * advances the owner's page counter by the rows fetched and emits the total count with the rows
 * paired to their licensed bodies and filtered by the owner. Then it completes.
 */
package app.bookshelf.series

import app.bookshelf.BookshelfFactory
import app.content.store.ContentStorage
import app.paging.CountedEntities
import app.content.BookshelfItem
import app.content.model.ContentBody
import rx.Observable
import rx.Subscriber
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey

class ContentLoader(
        private val owner: AllContentsFragment,
        private val sortKey: ContentSortKey,
        private val offset: Int?,
        private val perPage: Int?,
        private val searchText: String?,
) : Observable.OnSubscribe<CountedEntities<Pair<BookshelfItem, ContentBody?>>> {
    override fun call(subscriber: Subscriber<in CountedEntities<Pair<BookshelfItem, ContentBody?>>>) {
        // The !! throws if the fragment has no context at the moment of subscription.
        val context = owner.context!!
        val repository = BookshelfFactory.createRealmContentRepository(context)
        val condition = FindContentCondition(sortKey)
        offset?.also { condition.offset = it }
        perPage?.also { condition.perPage = it }
        // Normalized text that is null or blank sets no keyword, so the query is unfiltered.
        owner.normalizeSearchText(searchText)?.also {
            if (it.isNotBlank()) {
                condition.keyword = it
            }
        }
        val result = repository.findContents(condition, false)
        owner.page += result.entities.size
        subscriber.onNext(CountedEntities(result.totalCount, owner.filterDownloadable(ContentStorage.zipWithLicenses(owner.context!!, result.entities))))
        subscriber.onCompleted()
    }
}
