/*
 * Handles a finished task according to type. Type 0 marks the reset as done in shared preferences
 * and ignores the result and error. Any other type clears the fetchTask of an EpubViewerActivity
 * once the task state is no longer PENDING.
 */
package app.error

import android.content.Context
import app.async.task.ActivityTaskRunner
import app.async.task.TaskCallback
import app.device.DeviceInfo
import com.talbeza.android.publus.epub.EpubViewerActivity

class StartupCallback(val context: Context, val type: Int): TaskCallback {

    override fun onCompleted(state: ActivityTaskRunner.TaskState, result: Any?, error: Any?) {
        when (type) {
            0 -> this.onCompleted(result as Unit?, error as Throwable?)
            else -> {
                val appContext = context as EpubViewerActivity
                if (state != ActivityTaskRunner.TaskState.PENDING) {
                    appContext.fetchTask = null
                }
            }
        }
    }

    private fun onCompleted(result: Unit?, error: Throwable?) {
        // The reset is recorded as done once the cleanup task has finished, whatever its outcome.
        val editor = DeviceInfo.getPrefs(context).edit()
        editor.putBoolean("has_resetting_done", true)
        // commit writes synchronously, so the done flag is stored before this callback returns.
        editor.commit()
    }

}
