/*
 * Failure handler that picks one of four unrelated targets by kind. Kind 0 passes an ApiResult to
 * a callback, and kind 1 rejects a promise with the Throwable wrapped. Kind 2 handles a failed
 * download entry, and any other kind shows an error dialog on the save-location settings screen.
 * target must have the type that kind expects, or the cast throws ClassCastException.
 */
package app.bookshelf.content

import app.async.ResultCallback
import app.async.deferred.PromiseBase
import app.bookshelf.SwitchCallback
import app.bookshelf.ResultCallback as ResultCallbackEntry
import app.content.store.ContentStorage
import app.error.ApiResult
import app.rental.expiry.Diagnostics
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import java.util.Date
import java.util.concurrent.CancellationException
import jp.omni7.sevennet_br.R

class ErrorCallback(
    val target: Any,
    val kind: Int
) : ResultCallback<Any?> {

    override fun onResult(result: Any?) {
        when (kind) {
            // ContentBatchLoader uses kind 0 for a failed request.
            0 -> (target as (ApiResult) -> Unit)(result as ApiResult)
            // The Throwable is wrapped so the promise receives a ApiResult.
            1 -> (target as PromiseBase<Unit, ApiResult, Unit>).reject(ApiResult(result as Throwable))
            2 -> {
                val entry = target as Diagnostics.DownloadEntry
                result as Throwable
                val content = entry.content
                // The current time, compared below with the content's expiration date.
                val date = Date()
                // Refetch the body of an unfinished download whose expiry has passed
                if (content.contentDownloadStatus != ContentDownloadStatus.FINISHED && content.expirationDate < date) {
                    (ContentStorage.createLicenseRepository(entry.context).fetchContentBody(
                        entry.content.contentId,
                        entry.content.contentType,
                        ContentFileFormat.values().toList()
                    ) as PromiseBase<Any?, Any?, Any?>).run {
                        // The fetch asks for every ContentFileFormat value, and its outcome goes
                        // to the entry through SwitchCallback with code 5 or ResultCallbackEntry
                        // with code 3.
                        addOnSuccess(SwitchCallback(entry, 5))
                        addOnFailure(ResultCallbackEntry(entry, 3))
                    }
                } else {
                    // Otherwise the original Throwable rejects the entry's deferred, and
                    // onComplete runs only after that rejection.
                    entry.deferred.reject(result)
                    entry.onComplete()
                }
            }
            else -> {
                (target as SettingSaveLocationActivity).run {
                    result as Throwable
                    // CancellationException and its subclasses show no dialog; any other Throwable
                    // does.
                    if (result !is CancellationException) {
                        showErrorDialog(getString(R.string.setting_save_location_error_content_size_calculation_failed), "tag_content_size_calculation_failed_error")
                    }
                }
            }
        }
    }
}
