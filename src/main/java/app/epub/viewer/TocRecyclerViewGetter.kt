/*
 * Looks up the table-of-contents RecyclerView and configures it before returning it. It gets a
 * LinearLayoutManager on the presenter's activity, no item animator, and a divider decoration
 * drawn with the rows-divider drawable.
 */
package app.epub.viewer

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.omni7.sevennet_br.R

class TocRecyclerViewGetter(private val presenter: TableOfContentsPresenter) : Function0<RecyclerView> {
    override fun invoke(): RecyclerView {
        val view = presenter.findView(R.id.epub_viewer_table_of_contents_list)
        val recyclerView = view as RecyclerView
        recyclerView.apply {
            layoutManager = LinearLayoutManager(presenter.activity)
            // Without an item animator, list updates show no change animations.
            itemAnimator = null
            addItemDecoration(DividerItemDecoration(recyclerView.context, 1).apply {
                val value = ContextCompat.getDrawable(presenter.activity, R.drawable.epub_viewer_table_of_cotnents_rows_divider)
                // If the drawable cannot be loaded, !! throws and the lookup fails.
                setDrawable(value!!)
            })
        }
        return recyclerView
    }
}
