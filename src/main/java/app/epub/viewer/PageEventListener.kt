/*
 * On each page change, updates the activity's page progress, shows the seek bar and requests the
 * current location for the changed page.
 */
package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.PageChangeListener

class PageEventListener(
    private val activity: EpubViewerActivity,
    private val viewer: BookPageView
) : PageChangeListener {

    override fun onPageChanged(event: PageChangeListener.PageChangeEvent) {
        val activity = activity
        val viewer = viewer
        activity.navigationBar.takeIf {
            // getAndSet runs first, so the flag is set on the first page change; the toolbar
            // refresh is posted only then, and only if content is ready and the toolbar visible.
            !it.seekBarReady.getAndSet(true) && it.contentReady.get() && it.toolBarState.isVisible()
        }?.apply {
            handler.post(
                ControllerRefreshTask(this)
            )
        }
        with(activity) {
            setPageProgress(viewer.totalPageCount, event.pageIndex)
            navigationBar.setSeekBarVisible(true)
            // The location arrives asynchronously through a listener holding the activity and this
            // event.
            viewer.getCurrentLocation(EpubViewerDataListener(activity, event))
        }
    }
}
