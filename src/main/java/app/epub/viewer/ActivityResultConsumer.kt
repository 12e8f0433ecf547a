/*
 * Routes an async result to one of two activities chosen by kind. Kind 0 treats the target as an
 * EpubViewerActivity and the value as a ContentBody, then starts observing its download. Any other
 * kind treats the target as a SettingSaveLocationActivity and the value as a Long size to display.
 */
package app.epub.viewer

import app.async.task.Consumer
import app.content.model.ContentBody
import app.rental.expiry.Diagnostics
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.setting.SettingSaveLocationActivity

class ActivityResultConsumer(private val target: GenericPublusApplicationActivity, private val kind: Int) : Consumer {

    override fun accept(t: Any?) {
        when (kind) {
            0 -> {
                val activity = target as EpubViewerActivity
                // DownloadProgressConsumer acts on progress only while this field is non-null.
                activity.contentItem = t as ContentBody?
                activity.observeDownload(t!!, Diagnostics.startFetch(activity, t))
            }
            else -> {
                val activity = target as SettingSaveLocationActivity
                activity.contentSize = t as Long?
                activity.showContentSize(t)
            }
        }
    }
}
