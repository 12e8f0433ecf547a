/*
 * When the viewer reports true, updates the activity's page progress with the viewer's total page
 * count and the stored page index.
 */
package app.epub.viewer

import app.bookreader.ValueCallback2
import com.talbeza.android.publus.epub.EpubViewerActivity

internal class PageCountCallback(
    private val activity: EpubViewerActivity,
    private val pageIndex: Int,
) : ValueCallback2<Boolean> {
    override fun accept(it: Boolean?) {
        // False or null leaves the progress untouched.
        if (it as Boolean? == true) {
            activity.setPageProgress(
                activity.viewer.totalPageCount,
                pageIndex,
            )
        }
    }
}
