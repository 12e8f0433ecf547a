/*
 * Removes the entry at position from adapter.items and tells the adapter about the removal.
 */
package app.epub.viewer

import app.async.task.Consumer

internal class ItemRemovedCallback(
    private val adapter: BookmarkAdapter,
    private val position: Int,
) : Consumer {
    override fun accept(it: Any?) {
        adapter.items.removeAt(position)
        adapter.notifyItemRemoved(position)
        // With 5 items and position 2, the list shrinks to 4 and this becomes
        // notifyItemRangeChanged(2, 4).
        adapter.notifyItemRangeChanged(position, adapter.items.size)
    }
}
