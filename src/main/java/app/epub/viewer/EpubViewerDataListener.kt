/*
 * Starts a ProgressSaveTask for the page-change event once a Uri arrives. A null Uri saves
 * nothing.
 */
package app.epub.viewer

import android.net.Uri
import app.bookreader.ValueCallback2
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.bookreader.PageChangeListener.PageChangeEvent

class EpubViewerDataListener(private val activity: EpubViewerActivity, private val event: PageChangeEvent) : ValueCallback2<Uri> {
    override fun accept(o: Uri?) {
        val url = o as Uri?
        if (url != null) {
            // The task is started with an empty argument array.
            ProgressSaveTask(url, activity, event).execute(*arrayOf<Unit>())
        }
    }
}
