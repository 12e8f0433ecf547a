/*
 * Runnable that re-enables the tapped view. For the content at the given position, it either
 * cancels an active download and resets its status, or reports the content as removed to the
 * owner's listener.
 */
package app.bookshelf.series

import android.view.View
import app.bookshelf.ui.MockDeviceIdProvider
import app.rental.expiry.Diagnostics
import com.talbeza.android.ebook.content.ContentDownloadStatus

class DownloadRetryTask(
        private val view: View,
        private val owner: AllContentsFragment,
        private val position: Int,
) : Runnable {
    override fun run() {
        view.isEnabled = true
        // An out-of-range position only re-enables the view.
        val (content, contentBody) = owner.contents.getOrNull(position) ?: return
        val cb = contentBody?.takeIf { MockDeviceIdProvider.isDownloading(it) }
        if (cb != null) {
            Diagnostics.cancelDownload(cb.contentId)
            owner.updateStatus2(content.id, cb, ContentDownloadStatus.UNDOWNLOADED, null)
        } else {
            owner.contentListener?.onContentRemoved(content)
        }
    }
}
