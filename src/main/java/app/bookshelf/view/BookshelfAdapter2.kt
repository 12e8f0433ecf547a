/*
 * Binds a list of nullable Series entries to grid or list cells of a bookshelf RecyclerView,
 * showing a cover, a check mark and, in list cells, a title. onCreateViewHolder picks the holder
 * class by matching the view type against each layout's raw value. onBindViewHolder then fills
 * that holder: the check mark and the cover overlay follow whether the position is selected in the
 * shared SelectionState, and the cover comes from the series' thumbnail URL or a placeholder. A
 * null entry locks its holder and hides its views, and canChangeSelection refuses changes while a
 * holder is locked.
 */
package app.bookshelf.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.content.Series
import app.select.SelectionState
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.publus.common.view.CoverableImageView
import jp.omni7.sevennet_br.R

/**
 * The listener and multiSelector are handed to every holder this adapter creates, and
 * multiSelector is also read when binding.
 */
class BookshelfAdapter2(context: Context, itemList: ArrayList<Series?>, layout: GenericBookshelfRecyclerAdapter.Layout, columns: Int, val listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener, val multiSelector: SelectionState) : GenericBookshelfRecyclerAdapter<Series?>(context, itemList, layout, columns) {
    /**
     * The grid cell has only a cover and a check mark, and its `selected` field stores the lock
     * flag rather than the selection.
     */
    class GridViewHolder(itemView: View, listener: RecyclerAdapterListener, multiSelector: SelectionState) : BookshelfViewHolder(itemView, listener, multiSelector) {
        private val coverImage = itemView.findViewById<View>(R.id.booklist_grid_thumbnail) as ImageView
        private val checkView = itemView.findViewById<View>(R.id.booklist_grid_selection_check) as ImageView

        /**
         * Backs isItemLocked and starts false, so a new holder accepts selection changes until a
         * null entry locks it.
         */
        private var selected = false

        /**
         * After the base update, true shows the cover and check mark and passes the current
         * selection mode to setActivated. False hides both with INVISIBLE, so the cell keeps its
         * size.
         */
        override fun updateState(selected: Boolean) {
            super.updateState(selected)
            if (selected) {
                listOf(coverImage, checkView).forEach { it.visibility = View.VISIBLE }
                setActivated(multiSelector.selectionMode)
            } else {
                listOf(coverImage, checkView).forEach { it.visibility = View.INVISIBLE }
            }
        }

        /**
         * Returns the check mark view, not the cover; onBindViewHolder toggles its visibility
         * through this property.
         */
        override val thumbnailView: ImageView
            get() = checkView

        override val coverView: ImageView
            get() = coverImage

        override var isItemLocked: Boolean
            get() = selected
            set(locked) {
                selected = locked
            }

        /**
         * While locked, returns false without touching the view. Otherwise a selection shows the
         * check mark, a deselection removes it with GONE, and the change is allowed.
         */
        override fun canChangeSelection(selected: Boolean): Boolean {
            if (isItemLocked) return false
            if (selected) {
                checkView.visibility = View.VISIBLE
            } else {
                checkView.visibility = View.GONE
            }
            return true
        }
    }

    /**
     * The list cell follows the grid rules plus a title, which is public so onBindViewHolder can
     * set its text.
     */
    class ListViewHolder(itemView: View, listener: RecyclerAdapterListener, multiSelector: SelectionState) : BookshelfViewHolder(itemView, listener, multiSelector) {
        private val coverImage = itemView.findViewById<View>(R.id.booklist_list_thumbnail) as ImageView
        val titleView = itemView.findViewById<View>(R.id.booklist_list_title) as TextView
        private val checkView: ImageView = itemView.findViewById<View>(R.id.booklist_list_selection_check) as ImageView

        private var selected = false

        /**
         * Same as the grid version, but the title is shown or hidden together with the cover and
         * check mark.
         */
        override fun updateState(selected: Boolean) {
            super.updateState(selected)
            if (selected) {
                listOf(coverImage, titleView, checkView).forEach { it.visibility = View.VISIBLE }
                setActivated(multiSelector.selectionMode)
            } else {
                listOf(coverImage, titleView, checkView).forEach { it.visibility = View.INVISIBLE }
            }
        }

        override val coverView: ImageView
            get() = coverImage

        override val thumbnailView: ImageView
            get() = checkView

        override var isItemLocked: Boolean
            get() = selected
            set(locked) {
                selected = locked
            }

        /**
         * Same lock check as the grid cell; the check mark is shown only when the requested state
         * is selected.
         */
        override fun canChangeSelection(selected: Boolean): Boolean {
            if (isItemLocked) return false
            checkView.visibility = if (!selected) View.GONE else View.VISIBLE
            return true
        }
    }

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // getOrNull yields null both for a null entry and for a position past the end, so both
        // take the locking branch.
        val series = items.getOrNull(position)
        if (series != null) {
            val selected = multiSelector.selectedPositions.get(position)
            when (holder) {
                is ListViewHolder -> {
                    holder.titleView.text = series.name
                    // Visibility is set on every bind, so a recycled holder does not keep the
                    // check mark of its previous position.
                    holder.thumbnailView.visibility = if (selected) View.VISIBLE else View.GONE
                }
                is GridViewHolder -> {
                    holder.thumbnailView.visibility = if (selected) View.VISIBLE else View.GONE
                }
            }
            val thumbnailUrl = series.thumbnailUrl
            val thumbnailUpdatedAt = series.thumbnailUpdatedAt
            // Both the URL and the update date are needed to load the thumbnail; if either is
            // missing, the placeholder is used.
            if (thumbnailUrl != null && thumbnailUpdatedAt != null) {
                loadThumbnail(holder.coverView, thumbnailUrl, thumbnailUpdatedAt)
            } else {
                holder.coverView.setImageResource(R.drawable.bookcover_placeholder_grid)
            }
            (holder.coverView as? CoverableImageView)?.withCover = selected
        } else {
            // Locking makes canChangeSelection reject selection for this cell, and
            // updateState(false) hides its views.
            holder.isItemLocked = true
            holder.updateState(false)
        }
    }

    override fun getItemId(position: Int): Long {
        val series = items.getOrNull(position)
        // Returns -1 for a null entry or an out-of-range position.
        return series?.id ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfViewHolder {
        // first throws NoSuchElementException if no layout has a raw value equal to viewType.
        val layout = GenericBookshelfRecyclerAdapter.Layout.values().first { it.rawValue == viewType }
        return when (layout) {
            GenericBookshelfRecyclerAdapter.Layout.GRID -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_grid, parent, false)
                GridViewHolder(view, listener, multiSelector)
            }
            GenericBookshelfRecyclerAdapter.Layout.LIST -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_list, parent, false)
                ListViewHolder(view, listener, multiSelector)
            }
        }
    }
}
