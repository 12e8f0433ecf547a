/*
 * Callback for the finished failover save. Its one method, `a`, ignores the `Unit?` result, tears
 * down the progress dialog, flags the activity and then notifies it.
 */
package dialog

import app.ui.util.ActivityUtils
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import h6.c

/**
 * Runs when the failover save has finished (content records dropped, save location set back to
 * internal storage): closes its progress dialog, records the failover so that the activity reports
 * it when it finishes, and lets the activity react.
 */
class FailoverSaveCallback(private val activity: GenericPublusApplicationActivity) : c<Unit?> {
    override fun a(result: Unit?) {
        ActivityUtils.removeFragmentByTag(activity, "failover_save_location_spinner_progress_dialog")
        // This is set before `onDataSyncFailed` runs, so that call already finds `pendingRestore`
        // true.
        activity.pendingRestore = true
        activity.onDataSyncFailed()
    }
}
