/*
 * Base RecyclerView adapter that shows bookshelf entries as a grid or a list, using the Layout
 * value as the view type. In grid mode the item count is padded up to a whole row, and positions
 * past items.size are bound as locked, inactive cells. When the shared SelectionState is in
 * selection mode, a holder's click toggles selection; otherwise it goes to
 * RecyclerAdapterListener. loadThumbnail builds a query on UrlCacheEntry from the url and expiry
 * and hands the result to a ThumbnailCallback.
 */
package com.talbeza.android.publus.bookshelf.adapter

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import app.data.realm.ErrorForwarder
import app.data.realm.ThumbnailCleaner
import app.data.realm.UrlCacheEntry
import app.bookshelf.BookshelfFactory
import j6.d
import app.error.ErrorResult
import app.bookshelf.view.ThumbnailCallback
import app.select.SelectableHolder
import app.select.SelectionState

import com.talbeza.android.publus.common.view.CoverableImageView

import java.util.ArrayList
import java.util.Date

/**
 * items is the caller's list itself, not a copy, so changes to it show in the next count or bind.
 */
abstract class GenericBookshelfRecyclerAdapter<T>(
    context: Context,
    val items: ArrayList<T>,
    var layout: Layout,
    var columns: Int
) : RecyclerView.Adapter<GenericBookshelfRecyclerAdapter.BookshelfViewHolder>() {
    /**
     * RecyclerView の表示形式。
     */
    enum class Layout(val rawValue: Int) {
        /**
         * rawValue is also the view type, so GRID is 0 and LIST is 1.
         */
        GRID(0),
        LIST(1);
    }

    interface RecyclerAdapterListener {
        enum class ViewTag {
            SELECT, OPEN_DIRECTLY
        }

        fun onItemClicked(view: View, position: Int)
    }
    abstract class BookshelfViewHolder(
        itemView: View,
        val listener: RecyclerAdapterListener,
        val multiSelector: SelectionState
    ) : SelectableHolder(itemView, multiSelector), View.OnClickListener {
        /**
         * The two checks on selected cover both cases, so itemView always ends with no background.
         */
        init{
            activeBackground = null
            if (selected) {
                itemView.background = null
            }
            inactiveBackground = null
            if (!selected) {
                itemView.background = null
            }
            raisedAnimator = null
            flatAnimator = null
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The default setCheckedState sets this lock, and updateState locks padding cells, so
            // those ignore clicks.
            if (isItemLocked) return
            if (multiSelector.selectionMode) {
                val position: Int = layoutPosition
                val itemId: Long = this.itemId
                // isActive is the opposite of the stored selection, which is the state the tap
                // asks for; canChangeSelection may refuse it.
                val isActive: Boolean = !multiSelector.selectedPositions.get(position)
                if (canChangeSelection(isActive)) {
                    val position1: Int = layoutPosition
                    val itemId1: Long = this.itemId
                    if (isActive) {
                        // The map does not change between the two reads, so flipping the stored
                        // value again gives the same result as isActive.
                        if (multiSelector.selectionMode) {
                            val isActive1: Boolean = !multiSelector.selectedPositions.get(position1)
                            multiSelector.selectedPositions.put(position1, isActive1)
                            multiSelector.updateHolder(multiSelector.tracker.findHolder(position1))
                        }
                    } else {
                        multiSelector.selectedPositions.put(position1, false)
                        multiSelector.updateHolder(multiSelector.tracker.findHolder(position1))
                    }
                    // The cover overlay follows the new state only when the view is a
                    // CoverableImageView.
                    val coverView = coverView
                    if (coverView is CoverableImageView) {
                        (coverView as CoverableImageView).withCover = isActive
                    }
                }
            } else {
                listener.onItemClicked(v, layoutPosition)
            }
        }

        abstract val coverView: ImageView

        abstract fun canChangeSelection(lookForIsActive: Boolean): Boolean
        open fun setCheckedState(isInactive: Boolean) {
            isItemLocked = isInactive
        }

        abstract var isItemLocked: Boolean
        abstract val thumbnailView: ImageView

        /**
         * A false value locks the holder and hides the cover, but INVISIBLE keeps its space. The
         * thumbnail is made non-clickable in both cases.
         */
        open fun updateState(isActive: Boolean) {
            setCheckedState(!isActive)
            thumbnailView.isClickable = false
            val coverView = coverView
            if (isActive) {
                coverView.visibility = View.VISIBLE
            } else {
                coverView.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Opened with the Realm configuration built for this context; loadThumbnail queries its realm.
     */
    val thumbnailCache: ThumbnailCleaner
    val layoutInflater: LayoutInflater
    val resources: Resources

    init {
        thumbnailCache = ThumbnailCleaner(BookshelfFactory.createRealmConfiguration(context))
        layoutInflater = LayoutInflater.from(context)
        resources = context.resources
    }

    fun loadThumbnail(into: ImageView, url: String, expires: Date) {
        // A blank url does nothing: there is no query and no callback, so the ImageView is left as
        // it is.
        if (url.isNotBlank()) {
            val deferred = d<Boolean, Any?, Any?>()
            try {
                // 条件に合うキャッシュエントリが無ければ true
                val query = thumbnailCache.realm.c0(UrlCacheEntry::class.java)
                query.e("url", url)
                query.h(expires)
                deferred.n(query.b() <= 0L)
            } catch (e: Throwable) {
                // A failing query passes an ErrorResult in place of the flag; both callbacks below
                // are attached either way.
                deferred.m(ErrorResult(e))
            }
            deferred.b(ThumbnailCallback(url, into, this, expires))
            deferred.c(ErrorForwarder(1))
        }
    }

    override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
        // Positions at or past items.size are grid padding and are bound as inactive.
        holder.updateState(position < items.size)
    }

    /**
     * For example, 10 items in 4 columns gives 10 % 4 = 2, so 2 padding cells are added for 12
     * positions. List mode instead counts only non-null items.
     */
    final override fun getItemCount(): Int {
        val count: Int = items.size
        return if (layout == Layout.GRID) {
            val mod: Int = count % columns
            if (mod > 0) {
                // カラム数丁度にアイテム数を切り捨てるとそのカラムは仮想のアイテムで埋める
                count + (columns - mod)
            } else {
                count
            }
        } else {
            items.count { it != null }
        }
    }

    /**
     * Every position shares one view type, and it changes only when layout changes.
     */
    final override fun getItemViewType(position: Int): Int {
        return layout.rawValue
    }

}
