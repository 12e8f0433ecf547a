/*
 * Failure callback whose work is chosen by tag. It can record an auth failure into a shared
 * reference, broadcast a failed reading-status sync, or clear a settings screen's content size.
 */
package app.bookshelf

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.error.ApiAuthResult
import app.error.ApiResult
import app.sync.SyncScheduler
import com.talbeza.android.publus.common.service.ReadingStatusSyncBroadcastReceiver
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import kotlin.jvm.internal.Ref

/**
 * tagの値で処理を切り替える失敗時コールバック.
 */
class ErrorCallback(val target: Any, val tag: Int) : h6.e_2<Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun a(p0: Any?) {
        when(tag) {
            0 -> {
                // ContentSyncTask reads this reference after k(-1L) returns; failures that are not
                // ApiAuthResult leave it null.
                val ref = target as Ref.ObjectRef<ApiAuthResult?>
                val e = p0 as ApiResult?
                if(e is ApiAuthResult) {
                    ref.element = e
                }
            }
            1 -> {
                val holder = target as SyncScheduler.ContextHolder
                val e = p0 as ApiResult?
                if(e is ApiAuthResult) {
                    // 同期失敗をブロードキャストで通知する
                    val context = holder.context
                    val intent = Intent(ReadingStatusSyncBroadcastReceiver.INVOKE_ACTION)
                    // The intent carries SUCCESS=false and the ApiAuthResult as CAUSE. It is sent
                    // through LocalBroadcastManager on the application context, so only receivers
                    // inside the app process get it.
                    intent.putExtra(ReadingStatusSyncBroadcastReceiver.Companion.ExtraKey.SUCCESS.name, false)
                    if(e != null) {
                        intent.putExtra(ReadingStatusSyncBroadcastReceiver.Companion.ExtraKey.CAUSE.name, e)
                    }
                    LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
                }
            }
            else -> {
                val activity = target as SettingSaveLocationActivity
                // Every tag other than 0 or 1 lands here, so target must be a
                // SettingSaveLocationActivity.
                activity.contentSize = null
                activity.showContentSize(null)
            }
        }
    }
}
