package app.bookshelf

import app.bookshelf.series.ViewerUtils
import app.error.EbookAuthException
import app.error.EbookException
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
        // Same tag scheme as SwitchCallback; every tag above 3 expects an EpubViewerActivity.
        when(tag) {
            0 -> {
                // Any throwable is accepted; non-EbookException failures are wrapped so the
                // handler always gets an EbookException.
                val e = p1 as Throwable
                (target as Function1<EbookException, *>).invoke(e as? EbookException ?: EbookException(e))
            }
            1 -> {
                val activity = target as BookshelvesActivity
                // Here the failure must already be an EbookException, or the cast throws.
                val e = p1 as EbookException
                LogUtils.logWarnWithError("エラー " + (e.cause ?: e), e)
                // Auth errors go to handleSyncError with no dialog. Errors caused by
                // CancellationException show nothing.
                if(e is EbookAuthException) {
                    activity.handleSyncError(e)
                } else if(e.cause !is CancellationException) {
                    // ユーザーキャンセルは通知しない
                    val alertMessage = ViewerUtils.getAlertMessage(e, activity.resources)
                    // No dialog is shown when no alert message maps to the error.
                    if(alertMessage != null) {
                        ActivityUtils.showDialogSafely(
                            activity,
                            GenericPublusApplicationActivity.createErrorDialog(activity, activity, alertMessage),
                            BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED.name
                        )
                    }
                }
            }
            2 -> (target as rx.Subscriber<Unit>).onError(p1 as EbookException)
            3 -> {
                val entry = target as Diagnostics.DownloadEntry
                entry.deferred.m(p1 as EbookException)
                entry.onError.invoke()
            }
            else -> {
                val activity = target as EpubViewerActivity
                val e = p1 as Throwable
                // A cancellation only hides the progress bar.
                if(e is CancellationException) {
                    // キャンセル
                    activity.showProgressBar(false)
                } else if(!activity.pendingSync.get()) {
                    // Other errors are shown only while pendingSync is false; after content setup
                    // has been claimed, they are not shown.
                    activity.showProgressBar(false)
                    if(e is EbookException) {
                        activity.showOpenError(e)
                    } else {
                        activity.showInvalidContentError()
                    }
                }
            }
        }
    }
}
