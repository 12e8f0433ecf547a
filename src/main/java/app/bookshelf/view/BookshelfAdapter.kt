/*
 * Binds bookshelf entries, each a pair of a shelf item and an optional content body, into grid or
 * list rows of a RecyclerView. onCreateViewHolder picks the holder class from the view type.
 * onBindViewHolder derives a download percentage from the content body's status and the shared
 * progressManager map, keyed by book id, then writes text, badge, progress bar, opacity and the
 * selection check into the holder. A null entry is bound as a blank, locked row. Each holder keeps
 * its own selected flag, which blocks selection changes and badge toggling, and routes badge taps
 * through a click listener that reports the holder's current layout position.
 */
package app.bookshelf.view

import android.content.Context
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.BookshelfItem
import app.content.Content
import app.content.model.ContentBody
import app.select.SelectionState
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.content.ContentDownloadStatus.DOWNLOADING
import com.talbeza.android.ebook.content.ContentDownloadStatus.FINISHED
import com.talbeza.android.ebook.content.ContentDownloadStatus.UNDOWNLOADED
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.publus.common.view.CoverableImageView
import jp.omni7.sevennet_br.R

class BookshelfAdapter(
    context: Context,
    itemList: ArrayList<Pair<BookshelfItem, ContentBody?>?>,
    layout: GenericBookshelfRecyclerAdapter.Layout,
    columnCount: Int,
    private val listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
    private val multiSelector: SelectionState,
    private val progressManager: LongSparseArray<Float>
) :
    GenericBookshelfRecyclerAdapter<Pair<BookshelfItem, ContentBody?>?>(context, itemList, layout, columnCount) {
    /**
     * Maps the view type back to a Layout by its rawValue; a view type matching no Layout falls
     * through the loop and throws NoSuchElementException.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        for (x in Layout.values()) {
            if (x.rawValue == viewType) {
                val holder: BookshelfViewHolder = when (x) {
                    Layout.GRID -> {
                        // Inflating with attachToRoot false lets the RecyclerView attach the row
                        // itself while the parent's layout params still apply.
                        val contentView = layoutInflater.inflate(
                            R.layout.item_bookshelf_booklist_grid,
                            parent,
                            false
                        )
                        GridViewHolder(contentView, listener, multiSelector)
                    }
                    Layout.LIST -> {
                        val contentView = layoutInflater.inflate(
                            R.layout.item_bookshelf_booklist_list,
                            parent,
                            false
                        )
                        ListViewHolder(contentView, listener, multiSelector)
                    }
                }
                return holder
            }
        }
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }

    override fun onBindViewHolder(
        holder: BookshelfViewHolder,
        position: Int
    ) {
        super.onBindViewHolder(holder, position)

        val res = resources
        // Stays 0 for a null entry; otherwise it is set from the download status below, where -1
        // means a reflowable download whose progress has not been stored yet.
        var completedPercent = 0

        // getOrNull yields null both for a null slot and for a position past the end, and both
        // take the blank-row branch at the bottom.
        val item = items.getOrNull(position)

        if (item != null) {
            val bookshelfItem0 = item.first

            val bookId = bookshelfItem0.id
            // Selection is looked up by adapter position, not by book id.
            val isChecked = multiSelector.selectedPositions[position]

            val contentBody = item.second
            var progressPercent: Int? = null
            val progress = progressManager.get(bookshelfItem0.id, null)
            // A missing content body counts as UNDOWNLOADED.
            when (contentBody?.contentDownloadStatus ?: UNDOWNLOADED) {
                UNDOWNLOADED -> {
                    completedPercent = 0
                }
                DOWNLOADING -> {
                    // Reflowable formats rely only on the stored progress; with none stored the
                    // result is -1, which later selects the unknown-progress text and hides the
                    // bar. A stored 0.456 gives 45, since toInt truncates.
                    if (contentBody!!.contentFileFormat!!.isReflowable()) {
                        progressPercent = if (progress == null) -1 else (progress * 100).toInt()
                    } else {
                        // Other formats fall back to the share of downloaded files: with 3 of 10
                        // done, 100 * 3 / 10 = 30. Multiplying before the integer division keeps 1
                        // of 3 at 33 instead of 0.
                        progressPercent = if (progress == null) {
                            100 * contentBody!!.files!!.filter { it.downloaded }.size / contentBody!!.files!!.size
                        } else (progress * 100).toInt()
                    }
                    completedPercent = progressPercent
                }
                FINISHED -> {
                    completedPercent = 100
                }
            }

            if (holder is BookshelfAdapter.ListViewHolder) {
                holder.title.text = bookshelfItem0!!.title
                holder.creator.text = bookshelfItem0!!.creator
                // A negative percent short-circuits to the unknown-progress string; otherwise the
                // string is chosen by hasSample(), download status and reading status, then
                // formatted with completedPercent. Items without a sample get the not-bought text
                // whatever their status.
                holder.readingStatusDescription.text =
                    if (completedPercent >= 0) res.getString(
                        if (!bookshelfItem0.hasSample()) R.string.reading_status_not_bought
                        else when (contentBody?.contentDownloadStatus ?: UNDOWNLOADED) {
                            DOWNLOADING -> R.string.reading_status_downloading
                            // Items that are not Content have no reading status and land on the
                            // unread or not-downloaded text.
                            FINISHED -> when ((bookshelfItem0 as? Content)?.readingProgressStatus) {
                                ReadingProgressStatus.READING -> R.string.reading_status_reading
                                ReadingProgressStatus.FINISHED -> R.string.reading_status_finished
                                else -> R.string.reading_status_unread
                            }
                            else -> when ((bookshelfItem0 as? Content)?.readingProgressStatus) {
                                ReadingProgressStatus.FINISHED -> R.string.reading_status_finished_not_downloaded
                                else -> R.string.reading_status_not_downloaded
                            }
                        }, completedPercent
                    ) else res.getString(R.string.reading_status_downloading_unknown_progress)

                holder.readingStatusBadge.setBackgroundResource(
                    StatusBackgrounds.backgroundFor(
                        bookshelfItem0,
                        contentBody
                    )
                )

                // Only items with hasSample() may take part in selection; canChangeSelection reads
                // this flag.
                holder.selectionEnabled = bookshelfItem0!!.hasSample()
                // The creator line is hidden only while a selectable item is downloading.
                holder.creator.visibility =
                    if (contentBody?.contentDownloadStatus == DOWNLOADING && holder.selectionEnabled) View.GONE else View.VISIBLE
                // Shown only while downloading with a non-negative percent, so the -1 case never
                // displays a bar.
                holder.downloadProgress.visibility =
                    if (contentBody?.contentDownloadStatus == DOWNLOADING && holder.selectionEnabled != false && completedPercent >= 0) View.VISIBLE else View.GONE
                holder.downloadProgress.progress = completedPercent

                // Covers are dimmed to half opacity unless the item has a sample and is fully
                // downloaded.
                holder.thumbnail.alpha =
                    if (bookshelfItem0!!.hasSample() && (contentBody?.contentDownloadStatus
                            ?: UNDOWNLOADED) == FINISHED
                    ) 1.0f else 0.5f
                // thumbnailView is the selection check mark, so this shows the mark on checked
                // rows; INVISIBLE keeps its space in the layout.
                holder.thumbnailView.visibility =
                    if (isChecked) View.VISIBLE else View.INVISIBLE

            } else if (holder is BookshelfAdapter.GridViewHolder) {
                // The grid cell has no title, creator or status text, so only the badge, progress
                // bar, cover opacity and check mark are set, by the same rules as the list branch.
                holder.readingStatusBadge.setBackgroundResource(
                    StatusBackgrounds.backgroundFor(
                        bookshelfItem0,
                        contentBody
                    )
                )

                holder.selectionEnabled = bookshelfItem0!!.hasSample()
                holder.downloadProgress.visibility =
                    if (contentBody?.contentDownloadStatus == DOWNLOADING && holder.selectionEnabled != false && completedPercent >= 0) View.VISIBLE else View.GONE
                holder.downloadProgress.progress = completedPercent

                holder.thumbnail.alpha =
                    if (bookshelfItem0!!.hasSample() && (contentBody?.contentDownloadStatus
                            ?: UNDOWNLOADED) == FINISHED
                    ) 1.0f else 0.5f
                holder.thumbnailView.visibility =
                    if (isChecked) View.VISIBLE else View.INVISIBLE
            }

            run {
                // A cover is loaded only when both URL and update time exist; otherwise the grid
                // placeholder drawable is used, in either layout.
                if (bookshelfItem0.thumbnailUrl != null && bookshelfItem0.thumbnailUpdatedAt != null) {
                    loadThumbnail(
                        holder.coverView,
                        bookshelfItem0.thumbnailUrl!!,
                        bookshelfItem0.thumbnailUpdatedAt!!
                    )
                } else {
                    holder.coverView.setImageResource(R.drawable.bookcover_placeholder_grid)
                }
                val imageView = holder.coverView
                // Only a CoverableImageView gets an overlay, matching the checked state.
                if (imageView is CoverableImageView) {
                    imageView.withCover = isChecked
                }
            }
        } else {
            // Blank row: every child view is hidden, and marking the holder selected makes
            // canChangeSelection return false and stops setActivated from changing the badge.
            holder.updateState(false)
            holder.setCheckedState(true)
        }

    }

    /**
     * Returns the book id, or -1 for a null or out-of-range entry, the same value as
     * RecyclerView.NO_ID.
     */
    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        return item?.first?.id ?: -1
    }

    /**
     * Grid cell holder; its view references are looked up once at construction and reused across
     * binds.
     */
    class GridViewHolder(
        itemView: View,
        listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
        multiSelector: SelectionState
    ) :
        GenericBookshelfRecyclerAdapter.BookshelfViewHolder(
            itemView,
            listener,
            multiSelector
        ) {
        val thumbnail: ImageView =
            itemView.findViewById<View>(R.id.booklist_grid_thumbnail) as ImageView
        val readingStatusBadge: ImageButton =
            itemView.findViewById<View>(R.id.booklist_grid_reading_status_badge) as ImageButton
        val downloadProgress: ProgressBar =
            itemView.findViewById<View>(R.id.booklist_download_progressbar) as ProgressBar

        /**
         * Kotlin runs property initializers and init blocks in declaration order, so this block
         * must stay below readingStatusBadge; placed earlier, the badge would not be assigned yet.
         */
        init {
            readingStatusBadge.setOnClickListener(GridClickListener(listener, this))
        }

        val selectionCheck: ImageView =
            itemView.findViewById<View>(R.id.booklist_grid_selection_check) as ImageView
        /**
         * Set on every bind from hasSample(); false makes canChangeSelection refuse.
         */
        var selectionEnabled: Boolean = true
        /**
         * Backs isItemLocked and setCheckedState; while true, selection cannot change and
         * setActivated leaves the badge alone.
         */
        private var selected: Boolean = false

        override val thumbnailView: ImageView
            get() = selectionCheck

        override val coverView: ImageView
            get() = thumbnail

        override var isItemLocked: Boolean
            get() = selected
            set(locked) {
                selected = locked
            }

        override fun setCheckedState(isSelected: Boolean) {
            selected = isSelected
        }

        override fun setActivated(activated: Boolean) {
            super.setActivated(activated)
            // Rows with a negative item id or a locked state keep their badge; otherwise the badge
            // is hidden while activated.
            if (itemId >= 0 && !selected) {
                readingStatusBadge!!.visibility = if (activated) View.INVISIBLE else View.VISIBLE
            }
        }

        override fun updateState(enabled: Boolean) {
            super.updateState(enabled)
            if (enabled) {
                for (view in listOf<View>(thumbnail!!, readingStatusBadge!!, selectionCheck!!)) {
                    view.visibility = View.VISIBLE
                }
                // Re-applies the badge visibility for the current selection mode after the loop
                // made it visible; downloadProgress is not shown here, the bind decides it.
                setActivated(multiSelector!!.selectionMode)
            } else {
                for (view in listOf<View>(
                    thumbnail!!,
                    readingStatusBadge!!,
                    selectionCheck!!,
                    downloadProgress!!
                )) {
                    view.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * isReleased decides whether the check mark is shown or hidden; the return value tells the
         * caller whether the change was allowed.
         */
        override fun canChangeSelection(isReleased: Boolean): Boolean {
            if (selected) {
                return false
            }
            return if (selectionEnabled) {
                selectionCheck.visibility = if (isReleased) View.VISIBLE else View.INVISIBLE
                true
            } else {
                false
            }
        }
    }

    /**
     * List row holder; it follows GridViewHolder's selection rules and adds title, creator and
     * status text views.
     */
    class ListViewHolder(
        itemView: View,
        listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
        multiSelector: SelectionState
    ) :
        GenericBookshelfRecyclerAdapter.BookshelfViewHolder(itemView, listener, multiSelector) {

        val thumbnail: ImageView =
            itemView.findViewById<View>(R.id.booklist_list_thumbnail) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.booklist_list_title) as TextView
        val creator: TextView = itemView.findViewById<View>(R.id.booklist_list_creator) as TextView
        val readingStatusDescription: TextView =
            itemView.findViewById<View>(R.id.booklist_list_reading_status_description) as TextView
        val readingStatusBadge: ImageButton =
            itemView.findViewById<View>(R.id.booklist_list_reading_status_badge) as ImageButton
        val downloadProgress: ProgressBar =
            itemView.findViewById<View>(R.id.booklist_download_progressbar) as ProgressBar

        /**
         * As in GridViewHolder, this block must stay below readingStatusBadge's declaration.
         */
        init {
            readingStatusBadge.setOnClickListener(ListClickListener(listener, this))
        }

        val selectionCheck: ImageView =
            itemView.findViewById<View>(R.id.booklist_list_selection_check) as ImageView
        var selectionEnabled: Boolean = true
        private var selected: Boolean = false

        override val thumbnailView: ImageView
            get() = selectionCheck

        override val coverView: ImageView
            get() = thumbnail

        override var isItemLocked: Boolean
            get() = selected
            set(locked) {
                selected = locked
            }

        override fun setCheckedState(isSelected: Boolean) {
            selected = isSelected
        }

        override fun setActivated(activated: Boolean) {
            super.setActivated(activated)
            if (itemId >= 0 && !selected) {
                readingStatusBadge.visibility = if (activated) View.INVISIBLE else View.VISIBLE
            }
        }

        override fun updateState(enabled: Boolean) {
            if (enabled) {
                for (view in listOf<View>(
                    thumbnail,
                    title,
                    creator,
                    readingStatusDescription,
                    readingStatusBadge,
                    selectionCheck
                )) {
                    view.visibility = View.VISIBLE
                }
                // As in the grid holder, downloadProgress is only ever hidden here; the bind
                // decides when it appears.
                setActivated(multiSelector!!.selectionMode)
            } else {
                for (view in listOf<View>(
                    thumbnail,
                    title,
                    creator,
                    readingStatusDescription,
                    readingStatusBadge,
                    selectionCheck,
                    downloadProgress
                )) {
                    view.visibility = View.INVISIBLE
                }
            }
        }

        override fun canChangeSelection(isReleased: Boolean): Boolean {
            if (selected) {
                return false
            }
            return if (selectionEnabled) {
                selectionCheck.visibility = if (isReleased) View.VISIBLE else View.INVISIBLE
                true
            } else {
                false
            }
        }
    }
}
