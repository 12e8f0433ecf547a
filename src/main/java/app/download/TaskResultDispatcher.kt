/*
 * Handles a failure for one of two targets chosen by kind. Kind 0 logs either a cancellation or an
 * error for a download task, then rejects its Deferred with the same throwable. Any other kind
 * shows a fixed not-found message on a bookshelves activity.
 */
package app.download

import app.async.callback.FailCallback
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import jp.omni7.sevennet_br.R
import sdk.util.SdkHelper
import java.util.concurrent.CancellationException

class TaskResultDispatcher(private val target: Any, private val kind: Int) : FailCallback<Any?> {

    override fun onFail(t: Any?) {
        when (kind) {
            0 -> {
                val this_ = target as ContentDownloader.DownloadTask
                val e = t as Throwable
                SdkHelper.log(this_, if (e is CancellationException)
                    "download task for id:${this_.id} cancelled."
                else
                    "download task for id:${this_.id} error occurs. $e")
                this_.promise.reject(e)
            }
            else -> {
                val this_ = target as BookshelvesActivity
                // In this branch the failure value is ignored, so every failure shows the same
                // string resource.
                val errMsg = R.string.direct_open_content_error_404
                val errMsgStr = this_.getString(errMsg)
                BookshelvesActivity.showError(this_, errMsgStr)
            }
        }
    }
}
