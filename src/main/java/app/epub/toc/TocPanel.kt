/*
 * Drives a panel inside an EpubViewerActivity. Construction finds the close button and attaches an
 * ActionClickListener with code 0, so the activity's layout must already be inflated. The
 * container view and the RecyclerView are built lazily by helper objects that are given this
 * panel. onSaveInstanceState stores the container's visibility and the first fully visible row,
 * and onCreate2 scrolls the list back to that row.
 */
package app.epub.toc

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import app.lifecycle.ActivityHost
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import jp.omni7.sevennet_br.R

class TocPanel(override val activity: EpubViewerActivity, val bookId: Long) : ActivityHost {
    val itemLimit = 100

    /**
     * Kept as a Lazy object rather than a delegate, so callers read it through value.
     */
    val tocContainer = lazy(EpubBookmarkViewGetter(this))
    val tocList by lazy(BookmarkRecyclerViewInitializer(this))

    var closeClickListener: View.OnClickListener? = null

    init {
        val closeButton = activity.findViewById(R.id.epub_viewer_book_mark_close_button) as Button
        closeButton.setOnClickListener(ActionClickListener(this, 0))
    }

    override fun onCreate2(savedInstanceState: Bundle?) {
        savedInstanceState?.getBoolean("IS_TABLE_OF_CONTENTS_SHOWN", false)
        // A null bundle gives position 0, and reading tocList here forces its lazy initialization.
        val scrollPos = savedInstanceState?.getInt("TABLE_OF_CONTENTS_SCROLL_POSITION", 0) ?: 0
        (tocList.layoutManager as LinearLayoutManager).scrollToPosition(scrollPos)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putBoolean("IS_TABLE_OF_CONTENTS_SHOWN", tocContainer.value.visibility == View.VISIBLE)
        // Stores -1 when no row is fully visible.
        outState?.putInt("TABLE_OF_CONTENTS_SCROLL_POSITION", (tocList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
    }

    override fun onDestroy() {
    }
}
