/*
 * Ignores the event value and posts an OpenContentTask with the stored id, title and format to the
 * main looper. The open therefore runs on the UI thread whichever thread delivered the event.
 */
package app.epub.viewer

import android.os.Handler
import android.os.Looper
import app.async.task.Consumer
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.publus.epub.EpubViewerActivity

internal class OpenContentConsumer(
    private val activity: EpubViewerActivity,
    private val contentId: Long,
    private val contentTitle: String,
    private val contentFormat: ContentFormat
) : Consumer {

    override fun accept(t: Any?) {
        Handler(Looper.getMainLooper())
            .post(OpenContentTask(activity, contentId, contentTitle, contentFormat))
    }
}
