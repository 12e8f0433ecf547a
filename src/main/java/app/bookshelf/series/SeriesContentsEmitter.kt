/*
 * Emits one page with the contents of the owner's series, read synchronously on the subscribing
 * thread, and then completes. Title sorting is replaced by series order. The keyword passes
 * through the owner's getTitleFromParent and is applied to the query only when the result is
 * non-blank.
 */
package app.bookshelf.series

import app.bookshelf.BookshelfFactory
import app.content.Content
import app.paging.CountedEntities
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import rx.Observable
import rx.Subscriber

class SeriesContentsEmitter(private val owner: SeriesBookshelfFragment,
                            private val sortKey: ContentSortKey,
                            private val keyword: String?) : Observable.OnSubscribe<CountedEntities<Content>> {
    override fun call(subscriber: Subscriber<in CountedEntities<Content>>?) {
        // Fails with NullPointerException on a null subscriber, and owner.context!! fails the same
        // way when the fragment is detached.
        subscriber!!

        val context = owner.context!!
        val repository = BookshelfFactory.createRealmContentRepository(context)
        val condition = if (sortKey == ContentSortKey.BY_TITLE) {
            // タイトル順が指定された場合、ソート対象は"シリーズ内の順番"で強制する
            FindContentCondition(ContentSortKey.BY_ORDER_IN_SERIES, seriesId = owner.seriesId)
        } else {
            FindContentCondition(sortKey, seriesId = owner.seriesId)
        }
        val keyword = owner.getTitleFromParent(keyword)
        if (!keyword.isNullOrBlank()) {
            condition.keyword = keyword
        }
        val entities = repository.findContents(condition, false)

        subscriber.onNext(entities)
        subscriber.onCompleted()
    }
}
