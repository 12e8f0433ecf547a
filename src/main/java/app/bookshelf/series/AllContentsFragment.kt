/*
 * Shows a paged bookshelf list where each entry is an item with an optional body, and a null entry
 * holds a slot for a row not yet loaded. loadPage runs a ContentLoader on a new thread and handles
 * results on the main thread: onNext merges entities and re-reads their bodies, and onCompleted
 * pads the list with placeholders and requests again while any remain. Download Deferreds pass
 * through observeDownload into updateStatus2, which rewrites the matching entry, records progress
 * in progressByContentId and notifies one row. The contents list and progress array are shared
 * with BookshelfAdapter, so every change to them needs an adapter notify. Changing the sort or
 * search clears the list, resets page and starts loading again.
 */
package app.bookshelf.series

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.bookshelf.BookshelfFactory
import app.bookshelf.ui.MockDeviceIdProvider
import app.bookshelf.ui.SelectableItem
import app.bookshelf.view.BookshelfAdapter
import app.bookshelf.view.EndlessScrollListener
import app.content.BookshelfItem
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.content.store.DownloadProgress
import app.core.FragmentUtils
import app.error.ErrorResult
import app.log.LogUtils.Companion.logWarnWithError
import app.paging.CountedEntities
import app.promise.Deferred
import app.velririo.SelectedContentsCallback
import app.rental.expiry.Diagnostics
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.bookshelf.ViewModeRepository
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter.RecyclerAdapterListener
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import jp.omni7.sevennet_br.R
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

open class AllContentsFragment : GenericBookshelfListFragment(), RecyclerAdapterListener {
    companion object {
        const val INITIAL_PAGE = 0
    }

    /**
     * Compared in onNext against the loader's totalCount, and reset to INITIAL_PAGE by setQuery
     * and reloadWithSortKey.
     */
    internal var page = INITIAL_PAGE
    private val pageSize = 120
    /**
     * Same instance handed to BookshelfAdapter, so changes here show once the adapter is notified.
     */
    internal val contents = arrayListOf<Pair<BookshelfItem, ContentBody?>?>()
    /**
     * Set when the total is reached, on a load error, or by setQuery; reloadWithSortKey is the
     * only place that clears it, and while set it blocks onLoadMore and the follow-up load in
     * onCompleted.
     */
    private val endReached = AtomicBoolean(false)
    /**
     * True while a page request is in flight, so onLoadMore won't start an overlapping one.
     */
    internal val loading = AtomicBoolean(false)
    internal var contentListener: ContentClickListener? = null
    private lateinit var paginationListener: EndlessScrollListener
    /**
     * A key here means the download for that id is being watched, and updateStatus2 drops
     * DOWNLOADING updates for ids without one.
     */
    private val progressByContentId: LongSparseArray<Float> = LongSparseArray()

    interface ContentClickListener {
        fun onContentSelected(pair: Pair<BookshelfItem, ContentBody?>?, isLongClick: Boolean?)
        fun onContentRemoved(item: BookshelfItem)
    }

    /**
     * Appends rather than replaces: placeholders are removed first, then newcomers are added, so
     * [A, B, null, null] plus [C] gives [A, B, C]. Each newcomer whose body passes isContentLoaded
     * starts a download that is then watched.
     */
    internal fun replaceContents(newComers: List<Pair<BookshelfItem, ContentBody?>?>) {
        contents.removeAll { it == null }

        if (newComers.isNotEmpty()) {
            contents.addAll(newComers)
            val loadedContents = newComers
                .filter { it?.second?.let { MockDeviceIdProvider.isContentLoaded(it) } == true }
            for (pair in loadedContents) {
                // The filter above kept only pairs with a non-null body, so the assertion holds.
                val body = pair?.second!!
                val deferred = Diagnostics.startDownload(context!!, body)
                observeDownload(body.contentId, body, deferred)
            }
        }
    }

    /**
     * Iterates over a copy so that writing pairList[index] doesn't disturb the loop; placeholders
     * are skipped, and a body missing from storage becomes null, which makes syncDownloadStatus
     * return early.
     */
    private fun refreshContents(pairList: ArrayList<Pair<BookshelfItem, ContentBody?>?>) {
        pairList.toList().forEachIndexed { index, contentEntry ->
            contentEntry?.let { pair ->
                var newEntry: Pair<BookshelfItem, ContentBody?> = pair
                val body = pair.second
                if (body != null) {
                    newEntry = pair.copy(second = ContentStorage.getContentBody(context!!, body.contentId))
                    pairList[index] = newEntry
                }
                syncDownloadStatus(newEntry)
            }
        }
    }

    /**
     * If Diagnostics already holds a Deferred for the id, watching it is resumed; otherwise the
     * expected status comes from the files, e.g. 2 of 3 downloaded gives UNDOWNLOADED, and an
     * empty file list gives FINISHED because all() is true on no elements.
     */
    private fun syncDownloadStatus(pair: Pair<BookshelfItem, ContentBody?>) {
        val content = pair.first
        var contentBody = pair.second
        if (contentBody == null || !MockDeviceIdProvider.isContentLoaded(contentBody)) {
            return
        }

        val cachedContentBody = Diagnostics.getEntry(content.id)?.deferred
        if (cachedContentBody != null) {
            observeDownload(content.id, contentBody, cachedContentBody)
        } else {
            val contentId = content.id
            progressByContentId.remove(contentId)
            val downloaded = contentBody.files.all { it.downloaded }
            val expectedStatus = if (downloaded) ContentDownloadStatus.FINISHED else ContentDownloadStatus.UNDOWNLOADED

            // When the stored status doesn't match the files, re-read the body and store the corrected status.
            if (contentBody.contentDownloadStatus != expectedStatus) {
                val contentBodyDao = ContentStorage.getContentDatabase(context!!)
                // A lookup that throws ErrorResult leaves the body null, so updateStatus2 below
                // clears the entry's body and reports UNDOWNLOADED.
                contentBody = try {
                    contentBodyDao.findBodyById(contentId)
                } catch (e: ErrorResult) {
                    null
                }
                if (contentBody != null) {
                    contentBody.contentDownloadStatus = if (contentBody.files.all { it.downloaded }) {
                        ContentDownloadStatus.FINISHED
                    } else {
                        ContentDownloadStatus.UNDOWNLOADED
                    }
                    contentBodyDao.saveBody(contentBody, false)
                }
            }

            updateStatus2(contentId, contentBody, contentBody?.contentDownloadStatus ?: ContentDownloadStatus.UNDOWNLOADED)
        }
    }

    /**
     * Matches on id and content type, treating a missing body as FULL, and removes the Diagnostics
     * entry even when nothing matches.
     */
    internal fun resetContentDownload(contentId: Long, contentType: ContentType) {
        val contentEntry = contents.firstOrNull {
            it != null
                    && it.first.id == contentId
                    && (it.second?.contentType ?: ContentType.FULL) == contentType
        }

        // Drop any download entry for this content
        Diagnostics.removeEntry(contentId)

        if (contentEntry != null) {
            updateStatus2(
                contentEntry.first.id,
                contentEntry.second,
                ContentDownloadStatus.UNDOWNLOADED
            )
        }
    }

    /**
     * Reloads the item and its body; the early returns inside let leave the list unchanged when
     * the index is negative or the repository finds no item.
     */
    internal fun refreshContent(contentId: Long, contentType: ContentType) {
        MockDeviceIdProvider.findIndexedById(contents, contentId)?.let { indexedEntry ->
            if (indexedEntry.index < 0) {
                return
            }

            val index = indexedEntry.index
            val currentValue = indexedEntry.value
            val content = BookshelfFactory.createRealmContentRepository(context!!).getContent(contentId, false) ?: return
            val contentBody = ContentStorage.getContentBody(context!!, contentId)
            if (contentBody != null) {
                // observeDownload writes the entry through updateStatus2 first, and the assignment
                // below then replaces it with the freshly loaded item.
                if (contentBody.contentDownloadStatus != ContentDownloadStatus.FINISHED) {
                    Diagnostics.startDownload(context!!, contentBody).let { deferred ->
                        observeDownload(contentBody.contentId, contentBody, deferred)
                    }
                }
                contents[index] = Pair(content, contentBody)
            } else {
                contents[index] = currentValue!!.copy(first = content)
                Diagnostics.removeEntry(contentId)
            }
        }
    }

    /**
     * Gives enough nulls to fill from firstIndex up to totalCount: with 4 columns and 5 rows,
     * firstIndex 14 and totalCount 20 slice indices 0..5, i.e. 6 placeholders. Callers pass a
     * screen size as totalCount, so the slice fits within createPlaceholders' list.
     */
    internal fun createPagePlaceholders(firstIndex: Int, totalCount: Int): List<Pair<BookshelfItem, ContentBody?>?> {
        if (totalCount <= firstIndex) {
            return emptyList()
        }
        return createPlaceholders().slice(IntRange(0, (totalCount - firstIndex) - 1))
    }

    /**
     * With showUndownloadedItems set every pair is kept; otherwise only pairs with a body whose
     * status isn't UNDOWNLOADED.
     */
    internal fun filterDownloadable(pairs: List<Pair<BookshelfItem, ContentBody?>>): ArrayList<Pair<BookshelfItem, ContentBody?>> {
        return pairs.filterTo(ArrayList()) {
            showUndownloadedItems || (it.second != null && ContentDownloadStatus.UNDOWNLOADED != it.second?.contentDownloadStatus)
        }
    }

    /**
     * One screen of null slots, columnCount times rowCount.
     */
    private fun createPlaceholders(): ArrayList<Pair<BookshelfItem, ContentBody?>?> {
        val contentsPlaceholder: ArrayList<Pair<BookshelfItem, ContentBody?>?> = arrayListOf()
        repeat(columnCount * rowCount) {
            contentsPlaceholder.add(null)
        }
        return contentsPlaceholder
    }

    /**
     * Matches like resetContentDownload; if the repository no longer returns the item nothing
     * changes, otherwise the entry gets the fresh item and body and is marked FINISHED, which also
     * drops its progress.
     */
    fun onDownloadFinished(contentId: Long, contentType: ContentType) {
        val found = contents.firstOrNull { it != null && it.first.id == contentId && (it.second?.contentType ?: ContentType.FULL) == contentType}
        if (found == null) {
            return
        }

        val updatedContent = BookshelfFactory.createRealmContentRepository(context!!).getContent(contentId, false) ?: return
        val contentBody = ContentStorage.getContentBody(context!!, contentId)
        val resultPair = Pair(updatedContent, contentBody)
        contents[contents.indexOf(found)] = resultPair
        updateStatus2(contentId, contentBody, ContentDownloadStatus.FINISHED)
    }

    open fun onItemClick(v: View, position: Int) {
        // getOrNull yields null for an out-of-range position, and a placeholder yields null as
        // well.
        contentListener?.onContentSelected(contents.getOrNull(position), false)
    }

    /**
     * Called with null page and pageSize from setQuery; the subscription is registered in
     * lifecycleCallbacks.
     */
    internal open fun loadPage(sortKey: ContentSortKey, page: Int? = null, pageSize: Int? = null, searchQuery: String? = null) {
        loading.set(true)

        val contentsObservable =
            Observable.create(ContentLoader(this, sortKey, page, pageSize, searchQuery))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<CountedEntities<Pair<BookshelfItem, ContentBody?>>>() {
                    override fun onCompleted() {
                        resetLoadState()

                        // Load next page if there are placeholders
                        if (!endReached.get() && contents.any { it == null }) {
                            loadPage(sortKey, this@AllContentsFragment.page, this@AllContentsFragment.pageSize)
                        }
                    }

                    override fun onError(error: Throwable) {
                        logWarnWithError("Error", error)
                        // Paging stops after an error, but resetLoadState still pads and redraws.
                        endReached.set(true)
                        resetLoadState()
                    }

                    override fun onNext(countedEntities: CountedEntities<Pair<BookshelfItem, ContentBody?>>?) {
                        // A null result skips the merge, but bodies already in the list are still
                        // re-read.
                        val newComers: List<Pair<BookshelfItem, ContentBody?>?> = countedEntities?.entities ?: listOf()
                        countedEntities?.let { replaceContents(newComers) }
                        refreshContents(contents)

                        // Stop requesting pages once the total count is reached.
                        if (this@AllContentsFragment.page >= (countedEntities?.totalCount ?: 0)) {
                            endReached.set(true)
                        }

                        loading.set(false)
                    }

                    // Clears both loading flags, pads the first screen with placeholders and
                    // redraws every row.
                    private fun resetLoadState() {
                        paginationListener.loading = false
                        loading.set(false)

                        // Fill the remaining space of the first screen with placeholders
                        val morePlaceholders: List<Pair<BookshelfItem, ContentBody?>?> =
                            createPagePlaceholders(contents.size, columnCount * rowCount)

                        if (morePlaceholders.isNotEmpty()) {
                            contents.addAll(morePlaceholders)
                        }

                        recyclerViewAdapter.notifyDataSetChanged()
                    }
                })

        lifecycleCallbacks.add(contentsObservable)
    }

    /**
     * Progress 0 is registered before the first update because updateStatus2 rejects DOWNLOADING
     * for untracked ids. done uses the id of the returned body, and fail passes a null body, so
     * the entry loses its body.
     */
    internal fun observeDownload(
        contentId: Long,
        contentBody: ContentBody?,
        deferred: Deferred<ContentBody, Throwable, DownloadProgress>
    ) {
        progressByContentId.put(contentId, 0f)
        updateStatus2(contentId, contentBody, ContentDownloadStatus.DOWNLOADING)
        deferred
            .progress { progress ->
                updateStatus2(contentId, contentBody, ContentDownloadStatus.DOWNLOADING, progress)
            }
            .done { resultContentBody ->
                updateStatus2(resultContentBody.contentId, resultContentBody, ContentDownloadStatus.FINISHED)
            }
            .fail { error ->
                updateStatus2(contentId, null, ContentDownloadStatus.UNDOWNLOADED)
                // Cancelled downloads are not logged.
                if (error !is CancellationException) {
                    logWarnWithError("\u30a8\u30e9\u30fc ${error.cause ?: error} at ${this@AllContentsFragment}", error)
                }
            }
    }

    /**
     * Returns false when the id is not in contents, or for DOWNLOADING once the id is no longer
     * tracked, e.g. after done or fail removed it. The body's status is changed in place, and the
     * entry keeps its item but takes the given body, which may be null.
     */
    internal fun updateStatus2(
        contentId: Long,
        contentBody: ContentBody?,
        status: ContentDownloadStatus,
        downloadProgress: DownloadProgress? = null
    ): Boolean {
        val indexedValue = MockDeviceIdProvider.findIndexedById(contents, contentId) ?: return false

        if (status == ContentDownloadStatus.DOWNLOADING && progressByContentId.get(contentId) == null) {
            return false
        }

        contentBody?.apply {
            this.contentDownloadStatus = status
        }

        contents[indexedValue.index] = Pair(indexedValue.value!!.first, contentBody)

        when (status) {
            ContentDownloadStatus.DOWNLOADING -> {
                // The file whose uuid matches the progress event is marked downloaded, and
                // progress.value is stored for the adapter.
                downloadProgress?.let { progress ->
                    contentBody?.files?.firstOrNull { it.uuid == progress.file.uuid }?.downloaded =
                        true

                    progressByContentId.put(contentId, progress.value)
                }
            }

            else -> {
                // Any status other than DOWNLOADING stops tracking, so later progress events for
                // this id are ignored.
                progressByContentId.remove(contentId)
            }
        }

        recyclerViewAdapter.notifyItemChanged(indexedValue.index)
        return true
    }

    /** Trims ASCII and full-width spaces from both ends; null stays null. */
    internal fun normalizeSearchText(text: String?): String? = text?.trim { it.isWhitespace() || it == '\u3000' }

    /**
     * endReached is set before loading so that scrolling and onCompleted don't request more pages,
     * leaving a single search request.
     */
    override fun setQuery(query: String) {
        contents.clear()
        page = INITIAL_PAGE
        recyclerViewAdapter.notifyDataSetChanged()
        loading.set(true)
        endReached.set(true)

        // A parent that is a SelectableItem supplies its title instead of the typed query.
        val title = (parentFragment as? SelectableItem)?.title ?: query

        loadPage(
            sortKey,
            searchQuery = title
        )
    }

    /**
     * Collects the items at the selected positions, skipping placeholders, and returns before the
     * progress dialog is shown when none remain; DeletionResultConsumer handles the result on the
     * main thread.
     */
    override fun deleteSelectedItems(selectedPositions: ArrayList<Int>) {
        val fileItemsForBook: ArrayList<BookshelfItem?> = contents
            .withIndex()
            .filter { (index, contentEntry) -> selectedPositions.contains(index) && contentEntry != null }
            .map { it.value!!.first }
            .toCollection(ArrayList<BookshelfItem?>())

        if (fileItemsForBook.isEmpty()) {
            return
        }

        FragmentUtils.showProgressDialog(this, fragmentManager)
        Observable.create(SelectedContentsCallback(fileItemsForBook, this))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(DeletionResultConsumer(this))
    }

    /**
     * The adapter gets the shared contents list and progress array. An empty list triggers a first
     * load through onSortKeyChanged; otherwise only the pagination flag is cleared.
     * paginationListener exists by now because onCreateView runs before onActivityCreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerViewAdapter = BookshelfAdapter(
            context!!,
            contents,
            layout,
            columnCount,
            this,
            multiSelector,
            progressByContentId
        )
        recyclerViewAdapter.setHasStableIds(true)

        recyclerView.adapter = recyclerViewAdapter

        if (contents.isEmpty()) {
            onSortKeyChanged(sortKey)
        } else {
            paginationListener.loading = false
        }
    }

    /**
     * Placeholders are rebuilt for the new screen size: 10 loaded items on a 5-by-4 screen get 10
     * nulls, and a full screen gets none.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Update threshold to trigger automatic pagination
        paginationListener.threshold = columnCount * 2
        recyclerViewAdapter.columns = columnCount

        contents.removeAll { it == null }
        contents.addAll(createPagePlaceholders(contents.size, columnCount * rowCount))
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_all_contents_bookshelf, container, false)

        // Created before the RecyclerView listens to scrolling; requests are ignored while paging
        // has ended or a load is in flight.
        paginationListener = object : EndlessScrollListener(columnCount * 2) {
            override fun onLoadMore() {
                if (endReached.get() || this@AllContentsFragment.loading.get()) {
                    return
                }

                loadPage(sortKey, page, pageSize)
            }
        }

        bindSortAndViewTypeControls(view)

        recyclerView = view.findViewById(R.id.bookshelf_recyclerview)
        recyclerView.addOnScrollListener(paginationListener)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        switchLayout(layout)

        return view
    }

    /**
     * Re-reads every body so statuses match storage after a pause.
     */
    override fun onResume() {
        super.onResume()

        // Refresh contents download status
        refreshContents(contents)
    }

    /**
     * Only entries whose item hasSample() are selected, and placeholders are skipped because their
     * check yields null.
     */
    override fun selectAll() {
        val unprotected = contents
            .withIndex()
            .filter { it.value?.first?.hasSample() == true }
            .map { it.index }

        selectPositions(multiSelector, unprotected)

        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Each time the page becomes visible, onSortKeyChanged is called again.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            onSortKeyChanged(sortKey)
        }
    }

    /**
     * Resets everything, then fills one screen of placeholders before loading page 0, so
     * onCompleted keeps loading until those slots are filled; endReached is cleared only just
     * before the request.
     */
    override fun reloadWithSortKey(sortKey: ContentSortKey) {
        contents.clear()
        page = INITIAL_PAGE
        lifecycleCallbacks.clear()
        multiSelector.selectedPositions.clear()
        multiSelector.refreshAll()
        contents.addAll(createPlaceholders())
        loading.set(true)
        recyclerViewAdapter.notifyDataSetChanged()
        endReached.set(false)
        loadPage(sortKey, 0, pageSize)
    }

    /**
     * A tap on an OPEN_DIRECTLY view disables it and posts DownloadRetryTask on the main looper
     * after 500 ms; other taps go to onItemClick.
     */
    override fun onItemClicked(v: View, position: Int) {
        if (v.tag == RecyclerAdapterListener.ViewTag.OPEN_DIRECTLY) {
            // Disable the pressed view and retry the click after a short delay.
            v.isEnabled = false
            Handler(Looper.getMainLooper()).postDelayed(DownloadRetryTask(v, this, position), 500)
            return
        }

        onItemClick(v, position)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement ContentClickListener leaves this null, and clicks are then
        // ignored.
        contentListener = context as? ContentClickListener
    }

    override fun getScreenName() = ViewModeRepository.ScreenName.ALL_CONTENTS
}
