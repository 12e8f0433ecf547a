/*
 * Reports a failed API result to the user for one of two callers, chosen by kind: 0 for the
 * bookshelf sync chain built in TaskRunnable, any other value for a bookmark request from
 * BookmarkAdapter. The owner and extra arguments are cast according to kind, so every caller must
 * pass the matching pair. Auth failures are broadcast through AllContentSyncBroadcastReceiver,
 * error results get a maintenance-tagged dialog, and anything else is logged and shown as a plain
 * alert.
 */
package app.sync

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import app.bookshelf.series.ViewerUtils
import app.async.ResultCallback
import app.epub.viewer.BookmarkAdapter
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.log.LogUtils
import app.rental.expiry.DialogFactory
import app.ui.util.ActivityUtils
import jp.omni7.sevennet_br.R
import kotlin.jvm.internal.Ref

internal class ResultHandler(
    private val kind: Int,
    private val owner: Any,
    private val extra: Any
) : ResultCallback<Any?> {
    override fun onResult(value: Any?) {
        // The value is cast to ApiResult without a check, so any other type passed in throws
        // ClassCastException.
        val result = value as ApiResult
        when (kind) {
            0 -> {
                // Kind 0 expects a SyncScheduler.ContextHolder as owner and a Ref.BooleanRef as
                // extra.
                val holder = owner as SyncScheduler.ContextHolder
                val showDialog = extra as Ref.BooleanRef
                result.toString()
                // The auth broadcast happens before any dialog check, so it goes out even when no
                // dialog is shown or the context is not a bookshelf screen.
                val authFailed = result is ApiAuthResult
                if (authFailed) {
                    AllContentSyncBroadcastReceiver.send(
                        holder.context,
                        false,
                        result
                    )
                }
                val ctx = holder.context
                // Dialogs appear only on a bookshelf screen and only when showDialog was set,
                // which TaskRunnable does for a sync the user started; periodic runs show nothing
                // here.
                if (ctx is BookshelvesActivity && showDialog.element) {
                    // An error result is checked before the auth branch, so it gets the
                    // maintenance dialog built from the ViewerUtils message instead of the logout
                    // path.
                    if (result is ApiErrorResult) {
                        val msg = ViewerUtils.getAlertMessage(
                            result,
                            (holder.context as BookshelvesActivity).resources
                        )
                        val builder = DialogFactory.newInstance(holder.context, null, null, msg, null)
                        ActivityUtils.showDialogSafely(
                            holder.context as AppCompatActivity,
                            builder,
                            StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name
                        )
                    } else {
                        if (authFailed) {
                            val activity: GenericPublusApplicationActivity = ctx
                            // Same guard as the activity's sync receiver, which gets the broadcast above.
                            if (!activity.forceLogoutStarted.getAndSet(true)) activity.handleSyncError(result as ApiAuthResult)
                        } else {
                            // Any other failure logs its message when one is present and shows a
                            // generic sync-error alert with a bare OK button.
                            val errMsg = result.message
                            if (errMsg != null) {
                                LogUtils.logError(errMsg)
                            }
                            AlertDialog.Builder(holder.context)
                                .setTitle(R.string.error_alert_sync_bookshelf_title)
                                .setMessage(R.string.error_alert_sync_bookshelf_message)
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }
                }
            }
            else -> {
                // Other kinds expect the adapter as owner and the row's view holder as extra.
                val adapter = owner as BookmarkAdapter
                val bookmarkContent = extra as BookmarkAdapter.BookmarkViewHolder
                // An error result shows the maintenance dialog only inside the EPUB viewer, using
                // the row's own context; in any other context nothing is shown, and either way
                // handling stops here.
                if (result is ApiErrorResult) {
                    val msg = ViewerUtils.getAlertMessage(result, adapter.resources)
                    val ctx = bookmarkContent.itemView.context
                    if (ctx is EpubViewerActivity) {
                        val builder = DialogFactory.newInstance(ctx, null, null, msg, null)
                        ActivityUtils.showDialogSafely(
                            ctx as AppCompatActivity,
                            builder,
                            StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name
                        )
                    }
                    return
                }
                // Auth failures are only broadcast from the adapter's context, with no dialog
                // shown by this handler.
                if (result is ApiAuthResult) {
                    AllContentSyncBroadcastReceiver.send(
                        adapter.context,
                        false,
                        result
                    )
                    return
                }
                // Remaining failures log the message if there is one and tell the user that the
                // bookmark deletion failed.
                val errMsg = result.message
                if (errMsg != null) {
                    LogUtils.logError(errMsg)
                }
                AlertDialog.Builder(adapter.context)
                    .setTitle(R.string.error_alert_bookmark_title)
                    .setMessage(R.string.error_alert_bookmark_delete)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
