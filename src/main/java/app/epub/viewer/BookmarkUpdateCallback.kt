/*
 * Handles the ApiResult passed to a for a bookmark update. API errors become a maintenance dialog
 * in the EPUB viewer, and auth results trigger a content sync broadcast. Any other result is
 * logged and shown as an edit-failure alert.
 */
package app.epub.viewer

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import app.bookshelf.series.ViewerUtils
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.log.LogUtils
import app.rental.expiry.DialogFactory
import app.ui.util.ActivityUtils
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import h6.e_2
import jp.omni7.sevennet_br.R

class BookmarkUpdateCallback(
    private val adapter: BookmarkAdapter,
    private val holder: BookmarkAdapter.BookmarkViewHolder
) :
        e_2<ApiResult> {

    override fun a(apiResult: ApiResult?) {
        if (apiResult is ApiErrorResult) {
            val message =
                ViewerUtils.getAlertMessage(apiResult as ApiErrorResult, adapter.resources)
            val context = holder.itemView.context
            // The dialog is only shown when the holder's view context is an EpubViewerActivity; in
            // any other context this branch shows nothing.
            if (context is EpubViewerActivity) {
                val maintenanceDialog = DialogFactory.newInstance(context,
                        null,
                        null,
                        message,
                        null)
                // The fragment tag is the name of StoreWebViewActivity's MAINTENANCE_DIALOG, so
                // the dialog is shown under that tag.
                ActivityUtils.showDialogSafely(
                    context as AppCompatActivity,
                    maintenanceDialog,
                    StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name
                )
            }
        } else if (apiResult is ApiAuthResult) {
            // The auth result is broadcast with false as the flag.
            AllContentSyncBroadcastReceiver.send(
                adapter.context,
                false,
                apiResult as ApiAuthResult
            )
        } else {
            // A null apiResult matches neither type check and ends up here, where !! requires it
            // to be non-null.
            val message = apiResult!!.message
            if (message != null) {
                LogUtils.logError(message)
            }

            val errorBuilder = AlertDialog.Builder(adapter.context)
                errorBuilder.setTitle(R.string.error_alert_bookmark_title)
            errorBuilder.setMessage(R.string.error_alert_bookmark_edit)
            errorBuilder.setPositiveButton("OK", null as DialogInterface.OnClickListener?)
            errorBuilder.show()
        }
    }
}
