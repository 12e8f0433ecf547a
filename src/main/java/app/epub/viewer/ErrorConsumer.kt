/*
 * Routes an API result from the EPUB viewer to an error display, with the handling mode fixed by
 * an integer type given at construction.
 */
package app.epub.viewer

import android.app.AlertDialog
import android.content.DialogInterface
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import app.bookshelf.series.ViewerUtils
import app.async.ResultCallback
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.log.LogUtils
import app.rental.expiry.DialogFactory
import app.ui.util.ActivityUtils
import jp.omni7.sevennet_br.R

class ErrorConsumer(private val activity: EpubViewerActivity, private val type: Int) : ResultCallback<ApiResult> {

    override fun onResult(result: ApiResult) {
        when (type) {
            // Type 0 hides the progress indicator before handing the result to the activity's
            // general error handler.
            0 -> {
                activity.showProgress(false)
                activity.handleError(result)
            }
            else -> {
                if (result is ApiErrorResult) {
                    // The message is built from the result and the activity's resources, and the
                    // dialog is shown under the maintenance-dialog tag.
                    ActivityUtils.showDialogSafely(activity, DialogFactory.DialogBuilder.newInstance(activity, null, null, ViewerUtils.getAlertMessage(result, activity.getResources()), null), StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name)
                } else if (result is ApiAuthResult) {
                    activity.handleSyncError(result)
                } else {
                    // The message is logged only when present, and the bookmark alert is shown
                    // either way.
                    val logExceptionMessage = result.message
                    if (logExceptionMessage != null) {
                        LogUtils.logError(logExceptionMessage)
                    }
                    // The OK button has no listener, so pressing it only dismisses the alert.
                    AlertDialog.Builder(activity).setTitle(R.string.error_alert_bookmark_title).setMessage(R.string.error_alert_bookmark_get).setPositiveButton("OK", null as? DialogInterface.OnClickListener).show()
                }
            }
        }
    }
}
