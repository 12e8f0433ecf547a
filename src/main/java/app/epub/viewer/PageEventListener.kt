package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.PageListener

class PageEventListener(
    private val activity: EpubViewerActivity,
    private val viewer: BookPageView
) : PageListener {

    override fun onPageChanged(event: PageListener.PageEvent) {
        val activity = activity
        val viewer = viewer
        // getAndSet sets the first-change flag even when layout is not ready, so the refresh is
        // tried on the first page change only.
        activity.navigationBar.takeIf {
            !it.firstPageChanged.getAndSet(true) && it.layoutReady.get() && it.barState.isShowing()
        }?.apply {
            mainHandler.post(
                ControllerRefreshTask(this)
            )
        }
        with(activity) {
            showProgressBar(viewer.totalPageCount, event.pageIndex)
            navigationBar.setBusy(false)
            // Progress and busy state are updated before the URI request is made.
            viewer.requestCurrentUri(UriEventHandler(activity, event))
        }
    }
}
