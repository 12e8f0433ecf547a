/*
 * Success callback that dispatches on tag. Depending on the tag, it invokes a function, passes
 * Unit to a j6.d's n, stores a String in a reference, completes an rx subscriber, or broadcasts a
 * successful all-content sync. It can also store a download entry's body or open a body in the
 * EPUB viewer.
 */
package app.bookshelf

import app.content.model.ContentBody
import app.error.ApiResult
import app.log.LogUtils
import app.rental.expiry.Diagnostics
import app.sync.SyncScheduler
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.epub.EpubViewerActivity
import kotlin.jvm.internal.Ref

/**
 * tagの値で処理を切り替える完了時コールバック.
 */
class SwitchCallback(val target: Any, val tag: Int) : h6.c<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun a(p1: Any?) {
        when(tag) {
            0 -> (target as Function0<*>).invoke()
            1 -> {
                (target as j6.d<Unit, ApiResult, Unit>).n(Unit) // 一連の非同期処理の終了を通知
            }
            2 -> (target as Ref.ObjectRef<String?>).element = p1 as String?
            3 -> {
                val emitter = target as rx.Subscriber<Unit>
                emitter.onNext(Unit)
                // onNext is sent before onCompleted, so the subscriber sees exactly one Unit.
                emitter.onCompleted()
            }
            4 -> {
                AllContentSyncBroadcastReceiver.send((target as SyncScheduler.ContextHolder).context, true, null)
            }
            5 -> {
                val entry = target as Diagnostics.DownloadEntry
                // The body is stored only when entry.deferred.d() returns true; otherwise p1 is
                // dropped.
                if(entry.deferred.d()) {
                    entry.contentBody = p1 as ContentBody
                    entry.onContentBodyLoaded()
                }
            }
            else -> {
                val activity = target as EpubViewerActivity
                // compareAndSet lets only the first caller in open a body, and only when the
                // activity already has a contentBody. A failed open is logged and shown as invalid
                // content, and the flag stays true.
                if(activity.contentBody != null && activity.isLoadPending.compareAndSet(false, true)) {
                    try {
                        activity.openContentBody(p1 as ContentBody)
                    } catch(x: Exception) {
                        LogUtils.logWarnWithError("エラー " + (x.cause ?: x), x)
                        activity.showInvalidContentError()
                    }
                }
            }
        }
    }
}
