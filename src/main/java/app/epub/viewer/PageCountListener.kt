/*
 * Receives the current page number and pairs it with the viewer's total page count to update page
 * progress. It then shows the navigation bar's seek bar.
 */
package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity

class PageCountListener(private val epubViewer: EpubViewerActivity) : (Int) -> Unit {

    override fun invoke(p1: Int) {
        epubViewer.let { activity ->
            val totalPageCount = activity.viewer.totalPageCount
            activity.setPageProgress(
                totalPageCount,
                p1
            )
            activity.navigationBar.setSeekBarVisible(true)
        }
    }
}
