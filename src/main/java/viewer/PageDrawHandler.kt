/*
 * Toggles the activity's progress indicator from viewer events: onOpen hides it and onClose shows
 * it, with the viewer reference kept for the handler's lifetime.
 */
package viewer

import app.bookreader.PageStateListener2
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.bookreader.BookPageView

/**
 * The viewer's draw listener: once a book is open and drawn, the loading indicator goes away;
 * when it is closed, the indicator shows again until the next book is drawn.
 */
class PageDrawHandler(private val activity: EpubViewerActivity, private val viewer: BookPageView) : PageStateListener2 {
    override fun onOpen() {
        activity.showProgress(false)
    }

    override fun onClose() {
        activity.showProgress(true)
    }
}
