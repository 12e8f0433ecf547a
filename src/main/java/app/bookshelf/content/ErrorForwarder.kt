/*
 * Forwards a failure to one of four targets chosen by kind: a callback, a promise to reject, an Rx
 * subscriber, or a task posted to the main thread for an epub viewer activity.
 */
package app.bookshelf.content

import android.os.Handler
import android.os.Looper
import app.async.ResultCallback
import app.async.deferred.Promise
import app.epub.viewer.EpubViewerTask
import app.error.ApiResult
import rx.Subscriber
import com.talbeza.android.publus.epub.EpubViewerActivity

class ErrorForwarder(val target: Any, val kind: Int) : ResultCallback<Any?> {

    override fun onResult(result: Any?) {
        when (kind) {
            0 -> {
                // Kinds 0 and 1 pass an ApiResult on unchanged and wrap any other Throwable in a
                // new one.
                result as Throwable
                (target as (ApiResult) -> Unit)(result as? ApiResult ?: ApiResult(result))
            }
            1 -> {
                result as Throwable
                (target as Promise<List<Long>, ApiResult, Unit>).reject(result as? ApiResult ?: ApiResult(result))
            }
            2 -> {
                result as ApiResult
                (target as Subscriber<Any?>).onError(result)
            }
            else -> {
                result as ApiResult
                // The ApiResult itself is not passed on; only the activity and code 1 reach
                // EpubViewerTask, which runs on the main looper.
                Handler(Looper.getMainLooper()).post(EpubViewerTask(target as EpubViewerActivity, 1))
            }
        }
    }
}
