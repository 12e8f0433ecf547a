/*
 * Calls the activity's openSample with the stored id, title and format when run, so the call can
 * be posted to a handler.
 */
package app.epub.viewer

import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.publus.epub.EpubViewerActivity

class OpenContentTask(
    private val activity: EpubViewerActivity,
    private val contentId: Long,
    private val contentTitle: String,
    private val contentFormat: ContentFormat
) : Runnable {
    override fun run() {
        activity.openSample(contentId, contentTitle, contentFormat)
    }
}
