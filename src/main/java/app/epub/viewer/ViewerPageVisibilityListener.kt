/*
 * When the callback receives true, it hides the controller's pageCounterLabel and passes the
 * viewer's total page count and the activity's keepScale to setPageProgress. False or null does
 * nothing.
 */
package app.epub.viewer

import android.view.View
import android.widget.ImageButton
import app.bookreader.ValueCallback2
import com.talbeza.android.publus.epub.EpubViewerActivity

class ViewerPageVisibilityListener(private val activity: EpubViewerActivity) : ValueCallback2<Boolean> {
    override fun accept(o: Boolean?) {
        val it = o as Boolean?
        if (it ?: false) {
            (activity.navigationBar.pageCounterLabel.value as ImageButton).visibility = View.INVISIBLE
            val viewer = activity.viewer
            val totalPageCount = viewer.totalPageCount
            // !! throws while keepScale is still null.
            val num = activity.keepScale!!
            activity.setPageProgress(totalPageCount, num)
        }
    }
}
