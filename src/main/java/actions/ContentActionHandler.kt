/*
 * Reacts to a settled task according to kind. For kind 0, a rejection is logged as an error naming
 * the activity's class and the failure, and any other outcome is logged as a debug line. Other
 * kinds do nothing.
 */
package actions

import app.log.LogUtils
import android.app.Activity
import h6.a_2
import h6.i_2

/**
 * Completion callback of a content task started by an activity; [kind] selects the task.
 * kind 0: the start-up deletion of sample (trial-read) contents, whose outcome is only logged.
 */
class ContentActionHandler(
    private val activity: Activity,
    private val kind: Int
) : a_2 {
    override fun a(state: i_2.a_2, resolved: Any?, rejected: Any?) {
        when (kind) {
            0 -> if (state == i_2.a_2.REJECTED) {
                LogUtils.logError("Deleting samples failed in ${activity.javaClass.simpleName}: $rejected")
            } else {
                LogUtils.logDebug("Samples deleted")
            }
        }
    }
}
