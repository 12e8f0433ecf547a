/*
 * Looks up the bookmark RecyclerView in the host panel and sets it up with a vertical linear
 * layout, no item animations and a divider drawn from a drawable resource. It implements a
 * no-argument function type, so it can be passed wherever such a factory is expected.
 */
package app.epub.toc

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.ActivityHost
import jp.omni7.sevennet_br.R

internal class BookmarkRecyclerViewInitializer(val host: TocPanel) : () -> RecyclerView {
    override fun invoke(): RecyclerView {
        val bookmarkList = ActivityHost.ViewFinder.findView(host, R.id.bookmark_recyclerview)
                as RecyclerView
        // LayoutManagerを設定
        val layoutManager = LinearLayoutManager(host.activity)
        bookmarkList.layoutManager = layoutManager
        // Animationは切る
        bookmarkList.itemAnimator = null
        // デコレータ（Divider）を設定
        val dividerItemDecoration = DividerItemDecoration(bookmarkList.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(host.activity, R.drawable.epub_viewer_table_of_cotnents_rows_divider)
        // The !! throws NullPointerException if the drawable cannot be loaded.
        dividerItemDecoration.setDrawable(drawable!!)
        bookmarkList.addItemDecoration(dividerItemDecoration)
        return bookmarkList
    }
}
