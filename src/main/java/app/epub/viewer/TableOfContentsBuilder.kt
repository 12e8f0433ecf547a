/*
 * Opens the table-of-contents panel for a given page: it fills the panel's list with a fresh
 * bookmark adapter, shows the container, wires the add-bookmark button, switches the navigation
 * bar to table-of-contents mode and updates page progress. As an (Int) -> Unit it fits the
 * callback that PageDirectionConsumer type 0 feeds with the lowest current page.
 */
package app.epub.viewer

import android.view.View
import android.widget.Button
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import app.epub.toc.BookmarkAddClickListener
import jp.omni7.sevennet_br.R

class TableOfContentsBuilder(
    private val activity: EpubViewerActivity) : (Int) -> Unit {

    override fun invoke(page: Int) {
        with(activity) {
            with(bookmarkPanel) {
                val list = bookmarkList
                val listener = bookmarkListener
                val viewer = activity.viewer
                val format = contentFormat
                tocList.run {
                    // A new adapter is built on every call, over the same bookmark list the add
                    // button receives.
                    adapter = BookmarkAdapter(this@with.activity, list, listener, format, bookId).apply {
                        setHasStableIds(true)
                    }
                }
                tocContainer.value.visibility = View.VISIBLE
                val add = findView(R.id.bookmark_add) as Button
                // Setting the listener replaces any set by an earlier call, so repeated opens do
                // not stack handlers.
                add.setOnClickListener(
                    BookmarkAddClickListener(
                        add,
                        add,
                        format,
                        this,
                        viewer,
                        list
                    )
                )
            }
            navigationBar.switchMode(NavigationBarMode.TableOfContent)
            activity.run {
                val viewer = activity.viewer
                setPageProgress(viewer.totalPageCount, page)
            }
            navigationBar.setSeekBarVisible(true)
        }
    }
}
