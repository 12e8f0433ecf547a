/*
 * Receives one page of series from a loader pipeline, replaces the fragment's null placeholder
 * cells with the real entries, and sets the end flag once the page index reaches the total count.
 * On completion or error it clears both loading flags, pads the list back to one screen of null
 * cells and refreshes the adapter. On completion it also requests the same page again while
 * placeholders remain and the end is not reached.
 */
package app.bookshelf.series

import app.content.Series
import app.log.LogUtils
import app.paging.CountedEntities
import rx.Subscriber
import com.talbeza.android.ebook.bookshelf.ContentSortKey

/**
 * A subscriber that manages the display of series items loading statuses.
 */
class PageLoadSubscriber(private val fragment: SeriesBookshelfFragment2,
                         private val sortKey: ContentSortKey) : Subscriber<CountedEntities<out Series>>() {

    override fun onCompleted() {
        resetLoadingState()
        // resetLoadingState runs first, so any padding it adds makes this check true unless the
        // end flag is already set.
        if (fragment.reachedEnd.get().not() &&
            fragment.items.any { it == null }) {
            SeriesBookshelfFragment2.fetchPage(fragment, sortKey, fragment.currentPage, fragment.maxItems)
        }
    }

    override fun onError(e: Throwable) {
        LogUtils.logWarnWithError("Error", e)
        fragment.reachedEnd.set(true)
        resetLoadingState()
    }

    override fun onNext(t: CountedEntities<out Series>?) {
        val items = t?.entities
        items?.let { newComers ->
            fragment.items.removeAll { it == null }
            if (newComers.isNotEmpty()) {
                fragment.items.addAll(newComers)
            }
        }
        val totalSeries = t?.totalCount ?: 0
        // Compares the page index, not the item count, against totalCount; a null result counts as
        // 0, so any page index marks the end.
        if (fragment.currentPage >= totalSeries ) {
            fragment.reachedEnd.set(true)
        }
        fragment.loading.set(false)
    }

    fun resetLoadingState() {
        fragment.paginatableOnScrollListener.loading = false
        fragment.loading.set(false)
        // pad with placeholders up to one screen of cells
        fragment.items.addAll(
            fragment.createPlaceholders().slice(0..(fragment.columnCount * fragment.rowCount) - fragment.items.size - 1)
        )
        fragment.recyclerViewAdapter.notifyDataSetChanged()
    }
}
