/*
 * Click handler for a grid cell's status badge: it tags the clicked view OPEN_DIRECTLY, then
 * reports the holder's current layout position to the adapter listener.
 */
package app.bookshelf.view

import android.view.View
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter

class GridClickListener(
    private val listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
    private val holder: BookshelfAdapter.GridViewHolder
) :
    View.OnClickListener {

    override fun onClick(view: View) {
        view.tag = GenericBookshelfRecyclerAdapter.RecyclerAdapterListener.ViewTag.OPEN_DIRECTLY
        listener.onItemClicked(view, holder.layoutPosition)
    }
}
