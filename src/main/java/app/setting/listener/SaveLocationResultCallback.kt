/*
 * Used in the failed-copy path after the destination cleanup. Once the task state is settled, it
 * removes the progress fragment and clears the dialog reference. It then shows a failure dialog
 * naming the destination unless the error was a CancellationException, and finally refreshes the
 * list.
 */
package app.setting.listener

import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import app.rental.expiry.SaveLocation
import h6.a_2
import h6.i_2
import jp.omni7.sevennet_br.R
import app.ui.util.ActivityUtils
import java.util.concurrent.CancellationException

class SaveLocationResultCallback(private val destination: SaveLocation,
                                 private val activity: SettingSaveLocationActivity,
                                 private val error: Throwable?) : a_2 {

        override fun a(taskState: i_2.a_2, params: Any?, result: Any?) {
            // Unsettled states fall through, so nothing happens until the delete task finishes.
            if (SettingSaveLocationActivity.isSettled(taskState)) {

                ActivityUtils.removeFragmentByTag(
                        activity,
                        "tag_changing_save_location_progress"
                )
                // The reference is cleared so the activity no longer updates a dialog that has
                // been removed.
                activity.copyProgressDialog = null

                // A null error is not a CancellationException, so it still leads to the failure
                // dialog.
                if (error is CancellationException) {
                    // ユーザから中止を指示された場合は何も処理しない。
                } else {
                    val errorMessage = activity.getString(
                            R.string.setting_save_location_error_changing_failed,
                            activity.getStorageLabel(destination.type)
                    )
                    activity.showErrorDialog(errorMessage, "tag_changing_save_location_failed_error")
                }
                // The list is refreshed on both branches, so its checks go back to the stored
                // location.
                activity.syncListChecks()
                activity.populateList()
            }
        }
}
