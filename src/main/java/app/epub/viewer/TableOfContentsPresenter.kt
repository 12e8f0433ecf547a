/*
 * Keeps the viewer's table-of-contents panel state across recreation: whether it is shown and the
 * first fully visible row. onSaveInstanceState writes both under two bundle keys. onCreate2 reads
 * them back and scrolls the list to the saved row. The close button is wired at construction with
 * ModeClickListener mode 3.
 */
package app.epub.viewer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.lifecycle.ActivityHost
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import jp.omni7.sevennet_br.R
import ui.handlers.ModeClickListener

class TableOfContentsPresenter(activity: EpubViewerActivity) : ActivityHost {

    override val activity: GenericPublusApplicationActivity = activity

    /**
     * Set from the saved bundle in onCreate2; false when there is no bundle.
     */
    var tableOfContentsShown = false
    var closeListener: View.OnClickListener? = null

    /**
     * Looked up on first access rather than at construction.
     */
    val tocLayout = lazy {
        activity.findViewById<LinearLayout>(R.id.epub_viewer_table_of_contents_layout)
    }
    val tocRecyclerView = lazy(TocRecyclerViewGetter(this))

    /**
     * Runs at construction, so the close button must already be findable through the host's
     * findView when the presenter is created.
     */
    init {
        (findView(R.id.epub_viewer_table_of_contents_close_button) as Button)
            .setOnClickListener(ModeClickListener(this, 3))
    }

    override fun onCreate2(savedState: Bundle?) {
        tableOfContentsShown = savedState?.getBoolean("IS_TABLE_OF_CONTENTS_SHOWN", false) == true
        // Without a bundle the list scrolls to row 0.
        val initPosition = savedState?.getInt("TABLE_OF_CONTENTS_SCROLL_POSITION", 0) ?: 0
        (tocRecyclerView.value.layoutManager as LinearLayoutManager).scrollToPosition(initPosition)
    }

    override fun onSaveInstanceState(savedState: Bundle?) {
        savedState?.putBoolean(
            "IS_TABLE_OF_CONTENTS_SHOWN", tocLayout.value.visibility == View.VISIBLE
        )
        // findFirstCompletelyVisibleItemPosition returns -1, RecyclerView.NO_POSITION, when no row
        // is fully visible, and that value is stored as is.
        savedState?.putInt(
            "TABLE_OF_CONTENTS_SCROLL_POSITION",
            (tocRecyclerView.value.layoutManager as LinearLayoutManager)
                .findFirstCompletelyVisibleItemPosition()
        )
    }

    override fun onDestroy() = Unit
}
