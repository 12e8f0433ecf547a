/*
 * Runs when copying content to a new save location succeeds. It stores the destination type as the
 * save location, disables cancelling the progress dialog and changes its message to cleanup text.
 * It then deletes the content directory under the source root and passes completion to
 * SettingCallback with kind 1.
 */
package app.setting.listener

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import app.rental.expiry.SaveLocation
import h6.c
import jp.omni7.sevennet_br.R
import app.bookshelf.series.AppFiles
import app.content.store.ContentStorage

class ChangeSaveLocationCallback(private val activity: SettingSaveLocationActivity,
                                 private val destination: SaveLocation,
                                 private val source: SaveLocation) : c<Any?> {
    override fun a(params: Any?) {
        AppFiles.setSaveLocationType(activity, destination.type)
        activity.copyTask = null
        // Cancelling is switched off twice: once for back-press through isCancelable, and once by
        // disabling the negative button.
        activity.copyProgressDialog?.let {
            it.isCancelable = false
            (it.dialog as AlertDialog)
                    .getButton(DialogInterface.BUTTON_NEGATIVE)
                    ?.isEnabled = false
        }
        val message = activity.getString(R.string.setting_save_location_cleanup_message)
        activity.copyProgressDialog
                ?.messageTextView
                ?.text = message
        // Kind 1 makes SettingCallback rebuild the list and remove the detecting-progress fragment
        // once the delete task settles.
        activity.startDeleteTask(ContentStorage.getContentDir(source.root))
                .a(SettingCallback(activity, 1))
    }
}
