/*
 * Shows series as a paged grid in a RecyclerView, with real entries and null placeholder cells
 * kept in one list that the adapter renders. fetchPage runs a SeriesSearchLoader on a new thread
 * and delivers results on the main thread to a PageLoadSubscriber, which edits this list and the
 * loading and end flags. Scrolling near the end, a query or a sort reload starts a fetch, and the
 * flags stop the scroll listener from starting another while one runs or after the end. Deletion
 * runs an event record and a delete in two separate background pipelines.
 */
package app.bookshelf.series

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.ui.SelectableItem
import app.bookshelf.view.BookshelfAdapter2
import app.bookshelf.view.EndlessScrollListener
import app.content.Series
import app.core.FragmentUtils
import app.data.realm.EventRecordTask
import app.data.realm.SeriesDeleteCallback
import rx.Observable as Pipeline
import rx.android.schedulers.AndroidSchedulers as MainThreadSchedulers
import rx.observers.Subscribers
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.ViewModeRepository
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import jp.omni7.sevennet_br.R
import rx.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean

class SeriesBookshelfFragment2 : GenericBookshelfListFragment(),
    GenericBookshelfRecyclerAdapter.RecyclerAdapterListener {

    companion object {
        const val INITIAL_PAGE = 0

        /**
         * Sets loading before subscribing so onLoadMore's check sees the request at once. The
         * subscription is added to lifecycleCallbacks, which reloadWithSortKey clears. Null page,
         * maxItems or query go to SeriesSearchLoader as they are.
         */
        fun fetchPage(
            fragment: SeriesBookshelfFragment2,
            sortKey: ContentSortKey,
            page: Int? = null,
            maxItems: Int? = null,
            query: String? = null
        ) {
            fragment.loading.set(true)

            fragment.lifecycleCallbacks.add(Pipeline
                .create(
                    SeriesSearchLoader(
                        fragment,
                        sortKey,
                        page,
                        maxItems,
                        query
                    )
                )
                .subscribeOn(Schedulers.newThread())
                .observeOn(MainThreadSchedulers
                    .mainThread())
                .subscribe(PageLoadSubscriber(fragment, sortKey)))
        }
    }

    override fun getScreenName(): ViewModeRepository.ScreenName {
        return ViewModeRepository.ScreenName.SERIES_LIST
    }

    interface SeriesItemListener {
        fun onItemSelected(series: Series?)
    }

    /**
     * Resets the list and paging state, then searches with the parent fragment's title when nested
     * in a SelectableItem, else with the given query; page and maxItems stay null.
     */
    override fun setQuery(query: String) {
        items.clear()
        currentPage = 0
        recyclerViewAdapter.notifyDataSetChanged()
        loading.set(true)
        reachedEnd.set(false)
        val queryValue =
            (parentFragment as? SelectableItem)?.getTitle() // in case this is running inside another fragment
                ?: query
        fetchPage(this, sortKey, query = queryValue)
    }

    /**
     * One screen of null cells, columnCount × rowCount; for example, 3 × 4 gives 12 nulls.
     */
    fun createPlaceholders(): ArrayList<Series?> =
        ArrayList((1..(columnCount * rowCount)).map { null })

    /**
     * Only selected positions that hold a real series are passed on; placeholders and indexes
     * outside the list are dropped.
     */
    override fun deleteSelectedItems(selectedPositions: ArrayList<Int>) {
        if (selectedPositions.isEmpty()) {
            return
        }
        FragmentUtils.showProgressDialog(this, fragmentManager)
        items.withIndex()
            .filter { indexedValue -> selectedPositions.contains(indexedValue.index) && indexedValue.value != null }
            .map { indexedValue -> indexedValue.value!! }
            .let { selectedItems ->
                Pipeline
                    .create<Any?>(EventRecordTask(this, selectedItems)::call)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(Subscribers.empty())

                // The event record above is not observed on the main thread; only this delete
                // result goes to DeletionResultConsumer there.
                Pipeline
                    .create<Any?>(SeriesDeleteCallback(this, selectedItems)::call)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(MainThreadSchedulers
                        .mainThread())
                    .subscribe(DeletionResultConsumer(this))
            }
    }

    override fun onItemClicked(view: View, position: Int) {
        // Placeholder cells are null and getOrNull gives null past the end, so the listener can
        // receive null.
        itemListener?.onItemSelected(items.getOrNull(position))
    }

    override fun selectAll() {
        selectPositions(multiSelector, (0..items.size).toList())
        recyclerViewAdapter.notifyDataSetChanged()
    }

    lateinit var paginatableOnScrollListener: EndlessScrollListener
    var itemListener: SeriesItemListener? = null
    /**
     * The adapter built in onActivityCreated holds this same list, so it is changed in place and
     * each change is followed by notifyDataSetChanged; null entries are placeholder cells.
     */
    val items: ArrayList<Series?> = ArrayList()
    var currentPage: Int = INITIAL_PAGE
    val maxItems: Int = 120
    /**
     * Set when a page index reaches the total or on error; blocks scroll loads until
     * reloadWithSortKey or setQuery clears it.
     */
    val reachedEnd = AtomicBoolean(false)
    val loading = AtomicBoolean(false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerViewAdapter = BookshelfAdapter2(
            context!!,
            items,
            layout,
            columnCount,
            this,
            multiSelector
        )
        recyclerViewAdapter.setHasStableIds(true)
        recyclerView.adapter = recyclerViewAdapter
        // An empty list means nothing is loaded yet, so the current sort key goes to
        // onSortKeyChanged; otherwise the existing items are kept and the listener is only
        // unblocked.
        if (items.isEmpty()) {
            onSortKeyChanged(sortKey)
        } else {
            paginatableOnScrollListener.loading = false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paginatableOnScrollListener.threshold = columnCount * 2
        recyclerViewAdapter.columns = columnCount
        // Strips nulls first so the padding counts only real entries. For example, with 3 columns,
        // 4 rows and 5 series, slice(0..6) adds seven nulls to make 12 cells; with 12 or more
        // series the range is empty and nothing is added.
        items.removeAll { it == null }
        // pad with placeholders up to one screen of cells
        items.addAll(
            createPlaceholders().slice(0..(columnCount * rowCount) - items.size - 1)
        )
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        itemListener = context as? SeriesItemListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView =
            inflater.inflate(
                R.layout.fragment_series_list_bookshelf,
                container,
                false
            )
        paginatableOnScrollListener =
            object : EndlessScrollListener(columnCount * 2) {
                override fun onLoadMore() {
                    if (reachedEnd.get().not() && this@SeriesBookshelfFragment2.loading.get().not()) {
                        fetchPage(
                            this@SeriesBookshelfFragment2,
                            sortKey,
                            currentPage,
                            maxItems
                        )
                    }
                }
            }
        bindSortAndViewTypeControls(rootView)
        recyclerView = rootView.findViewById<View>(R.id.series_recyclerview) as RecyclerView
        recyclerView.addOnScrollListener(paginatableOnScrollListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        switchLayout(layout)
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            onSortKeyChanged(sortKey)
        }
    }

    override fun reloadWithSortKey(sortKey: ContentSortKey) {
        items.clear()
        currentPage = INITIAL_PAGE
        // Clears the old subscriptions and selection before the new fetch registers its own. The
        // placeholders fill one screen while loading, and onNext removes them when results arrive.
        lifecycleCallbacks.clear()
        multiSelector.selectedPositions.clear()
        multiSelector.refreshAll()
        items.addAll(
            createPlaceholders()
        )
        loading.set(true)
        recyclerViewAdapter.notifyDataSetChanged()
        reachedEnd.set(false)
        fetchPage(this, sortKey, INITIAL_PAGE, maxItems)
    }

}
