/*
 * Loads series matching a keyword and then hides series that have no downloaded content unless the
 * owner shows undownloaded items. Series are taken from every content matching the sort key and
 * keyword, and contents without a series are dropped. Nothing removes duplicates, so a series
 * appears once per matching content. Offset and limit then slice that list in memory, and the
 * emitted count is the size before slicing and before the download filter.
 */
package app.bookshelf.series

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.repository.FindSeriesCondition
import com.talbeza.android.ebook.content.ContentDownloadStatus
import app.bookshelf.BookshelfFactory
import app.content.Series
import app.content.store.ContentStorage
import app.error.ErrorResult
import app.paging.CountedEntities
import app.search.FindContentCondition
import rx.Observable
import rx.Subscriber

class SeriesSearchLoader(private val owner: SeriesBookshelfFragment2,
                         private val sortKey: ContentSortKey,
                         private val offset: Int?,
                         private val limit: Int?,
                         private val keyword: String?) : Observable.OnSubscribe<CountedEntities<Series>> {
    override fun call(subscriber: Subscriber<in CountedEntities<Series>>?) {
        subscriber!!

        val context = owner.context!!
        val repository = BookshelfFactory.createRealmContentRepository(context)
        // Starts with an empty keyword and with offset and perPage of 0; a perPage of 0 later
        // means no slicing at all.
        val condition = FindSeriesCondition(sortKey,
                                            "",
                                            0,
                                            0,
                                            FindSeriesCondition.KeywordTarget.SERIES_AND_CREATOR)
        if (offset != null) {
            condition.offset = offset
        }
        if (limit != null) {
            condition.perPage = limit
        }
        val keyword = owner.getTitleFromParent(keyword)
        if (!keyword.isNullOrBlank()) {
            condition.keyword = keyword
        }

        val list = ArrayList<Series>()
        var count: Int = 0

        try {
            val entities = repository
                    .findContents(FindContentCondition(condition.sortKey,
                                               keyword = condition.keyword,
                                               keywordTarget = condition.keywordTarget),
                          false)
                    .entities
                    .mapNotNull { item -> item.series }

            count = entities.size

            // For example, 25 series with offset 20 and perPage 10 give toIndex min(25, 30) = 25
            // and the slice from 20 until 25. With offset 30, toIndex is 25, the range check fails
            // and nothing is added.
            if (0 < condition.perPage) {
                val fromIndex = condition.offset
                val toIndex = Math.min(entities.size, condition.offset + condition.perPage)
                if ((fromIndex in 0..toIndex)) {
                    val result = entities.subList(fromIndex, toIndex)
                    list.addAll(result)
                }
            } else {
                list.addAll(entities)
            }
        } catch (e: Throwable) {
            // Any failure in the query or the slicing is rethrown wrapped in ErrorResult.
            throw ErrorResult(e)
        }
        val entities = list.toList()
        // currentPage grows by the sliced count before the download filter removes anything.
        owner.currentPage += entities.size
        val seriesRepository = BookshelfFactory.createRealmContentRepository(owner.context!!)

        // 配信コンテンツが一つ以上あり、ダウンロードは済んでいないシリーズは除外
        val displayableSeries = ArrayList<Series>()
        // Unless showUndownloadedItems is set, every content of the series is queried and its
        // stored body looked up. The series is kept when at least one body exists with a status
        // other than UNDOWNLOADED.
        entities.forEach { s ->
            val downloadableExists = (owner.showUndownloadedItems ||
                    seriesRepository.findContents(FindContentCondition(ContentSortKey.BY_ORDER_IN_SERIES,
                                                               seriesId = s.id),
                                          false)
                            .entities
                            .map {
                                ContentStorage.getContentBody(owner.context!!, it.id)
                            }
                            .any { b ->
                                b != null
                                        && b.contentDownloadStatus != ContentDownloadStatus.UNDOWNLOADED
                            })

            if (downloadableExists) {
                displayableSeries.add(s)
            }
        }
        // count stays the total before slicing and filtering, so it can exceed the emitted list,
        // for example 25 against 3.
        subscriber.onNext(CountedEntities<Series>(count, displayableSeries))
        subscriber.onCompleted()
    }

}
