package app.bookshelf.view

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView.OnScrollListener that supports endless scrolling. Pass it a threshold, which is the number a rows from the end of the page. When you
 * scroll beyond that, and only at that point, onLoadMore is called. After that, it is disabled until `loading` is set back to false.
 */
abstract class EndlessScrollListener(var threshold: Int) : RecyclerView.OnScrollListener() {

    /**
     * Starts true, so onLoadMore never fires until the owner sets this to false.
     */
    var loading: Boolean = true

    abstract fun onLoadMore()

    final override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only LinearLayoutManager and its subclasses are handled; other layout managers never
        // trigger loading.
        when (val layoutManager = recyclerView.layoutManager) {
            is LinearLayoutManager -> {
                val visibleItemCount = recyclerView.childCount
                val totalItemCount = layoutManager.itemCount
                val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                // Example: total 50, visible 10, first visible 35, threshold 5 gives 40 <= 40, so
                // loading starts.
                if (!loading && (totalItemCount - visibleItemCount) <= (pastVisibleItems + threshold)) {
                    onLoadMore()
                    // Set after the call, so further scroll events skip onLoadMore until the owner
                    // resets the flag.
                    loading = true
                }
            }
        }
    }
}
