/*
 * Shows the contents of one series and loads them in one query, since loadPage ignores offset and
 * limit. loadPage subscribes a SeriesContentsEmitter, maps its page through
 * BookshelfCallbackHandler to pair contents with bodies, and runs the work on a new thread.
 * Results are delivered on the main thread, and the subscription is kept in lifecycleCallbacks.
 * The emitter reads seriesId, which onCreate sets from the fragment arguments.
 */
package app.bookshelf.series

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.ViewModeRepository
import app.content.BookshelfItem
import app.content.model.ContentBody
import app.paging.CountedEntities
import app.log.LogUtils
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SeriesBookshelfFragment : AllContentsFragment() {
    var seriesId: Long? = null

    override fun onItemClick(v: View, position: Int) {
        // getOrNull passes null for a position outside contents instead of throwing.
        contentListener?.onContentSelected(contents.getOrNull(position), true)
    }

    override fun loadPage(
        sortKey: ContentSortKey,
        offset: Int?,
        limit: Int?,
        keyword: String?
    ) {
        val emitter = Observable.create(SeriesContentsEmitter(this, sortKey, keyword))

        val mapper = BookshelfCallbackHandler(this)

        val subscription =
            emitter.map(mapper)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<CountedEntities<Pair<BookshelfItem, ContentBody?>>>() {
                    override fun onCompleted() {
                        // onError also calls appendNextPage, so the list is padded with
                        // placeholders whether or not loading succeeded.
                        loading.set(false)
                        appendNextPage()
                    }

                    override fun onNext(page: CountedEntities<Pair<BookshelfItem, ContentBody?>>?) {
                        page?.let {
                            replaceContents(it.entities)
                        }
                        recyclerViewAdapter.notifyDataSetChanged()
                    }

                    override fun onError(e: Throwable) {
                        LogUtils.logWarnWithError("エラー $e", e)
                        appendNextPage()
                    }

                    // Requests placeholders starting at the current size; with 3 columns and 4
                    // rows, up to 12 are asked for from index contents.size, and the adapter is
                    // refreshed only if any came back.
                    private fun appendNextPage() {
                        val begin = contents.size
                        val itemsPerScreen = columnCount * rowCount
                        val additional = createPagePlaceholders(begin, itemsPerScreen)
                        if (additional.isNotEmpty()) {
                            contents.addAll(additional)
                            recyclerViewAdapter.notifyDataSetChanged()
                        }

                    }
                })
        lifecycleCallbacks.add(subscription)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key yields -1 and missing arguments also fall back to -1, so seriesId is never
        // null after onCreate.
        seriesId = arguments?.getLong("IS_SHOWING_SERIES", -1) ?: -1L
    }

    /**
     * Every fragment transition gets a zero-length animation whatever nextAnim asks for, so
     * entering and leaving look instant.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation = ZeroDurationAnimation()
        animation.setDuration(0)
        return animation
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Drops every scroll listener that the parent's onCreateView registered on the recycler
        // view.
        recyclerView.clearOnScrollListeners()
        return view
    }

    override fun getScreenName() = ViewModeRepository.ScreenName.IN_SERIES
}
