/*
 * Handles a failed download. The value must be a Throwable; the item's status goes back to
 * UNDOWNLOADED, and the error is logged as a warning unless it is a cancellation.
 */
package app.bookshelf.series

import app.async.ResultCallback
import app.log.LogUtils
import com.talbeza.android.ebook.content.ContentDownloadStatus
import java.util.concurrent.CancellationException

class DownloadErrorHandler(private val owner: AllContentsFragment, private val contentId: Long) : ResultCallback<Any?> {
    override fun onResult(value: Any?) {
        val ex = value as Throwable
        owner.updateStatus2(contentId, null, ContentDownloadStatus.UNDOWNLOADED)
        if (ex !is CancellationException) {
            val msg = "エラー ${ex.cause ?: ex} at $owner"
            LogUtils.logWarnWithError(msg, ex)
        }
    }
}
