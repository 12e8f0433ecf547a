/*
 * Failure callback that dispatches on tag. Tag 0 feeds a function that takes an ApiResult, tag 1
 * reports on the bookshelf screen, tag 2 forwards to an rx subscriber, tag 3 fails a download
 * entry, and other tags update the EPUB viewer. Each branch casts target and p1 to the types it
 * expects, so a wrong pairing throws ClassCastException.
 */
package app.bookshelf

import app.bookshelf.series.ViewerUtils
import app.error.ApiAuthResult
import app.error.ApiResult
import app.log.LogUtils
import app.rental.expiry.Diagnostics
import app.ui.util.ActivityUtils
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import java.util.concurrent.CancellationException

/**
 * tagの値で処理を切り替える失敗時コールバック.
 */
class ResultCallback(val target: Any, val tag: Int) : h6.e_2<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun a(p1: Any?) {
        when(tag) {
            0 -> {
                // Any throwable is accepted; non-ApiResult failures are wrapped so the
                // handler always gets an ApiResult.
                val e = p1 as Throwable
                (target as Function1<ApiResult, *>).invoke(e as? ApiResult ?: ApiResult(e))
            }
            1 -> {
                val activity = target as BookshelvesActivity
                // Here the failure must already be an ApiResult, or the cast throws.
                val e = p1 as ApiResult
                // The log text uses the cause when there is one, otherwise the ApiResult itself.
                // Auth failures go to handleSyncError, and failures caused by a
                // CancellationException show nothing. Any other failure shows a dialog only when
                // getAlertMessage returns text.
                LogUtils.logWarnWithError("エラー " + (e.cause ?: e), e)
                if(e is ApiAuthResult) {
                    activity.handleSyncError(e)
                } else if(e.cause !is CancellationException) {
                    // ユーザーキャンセルは通知しない
                    val alertMessage = ViewerUtils.getAlertMessage(e, activity.resources)
                    if(alertMessage != null) {
                        ActivityUtils.showDialogSafely(
                            activity,
                            with(activity) { createErrorDialog(alertMessage) },
                            BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED.name
                        )
                    }
                }
            }
            2 -> (target as rx.Subscriber<Unit>).onError(p1 as ApiResult)
            3 -> {
                val entry = target as Diagnostics.DownloadEntry
                // entry.deferred receives the failure through m before onError runs.
                entry.deferred.m(p1 as ApiResult)
                entry.onError.invoke()
            }
            else -> {
                val activity = target as EpubViewerActivity
                val e = p1 as Throwable
                if(e is CancellationException) {
                    // キャンセル
                    activity.showProgress(false)
                } else if(!activity.isLoadPending.get()) {
                    activity.showProgress(false)
                    if(e is ApiResult) {
                        activity.showOpenError(e)
                    } else {
                        activity.showInvalidContentError()
                    }
                }
            }
        }
    }
}
