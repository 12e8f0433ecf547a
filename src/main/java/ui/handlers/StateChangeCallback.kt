package ui.handlers

import app.content.model.ContentBody
import app.error.ApiResult
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import task.ActivityTaskRunner
import task.TaskCallback

class StateChangeCallback(
    val activity: GenericPublusApplicationActivity,
    val kind: Int
) : TaskCallback {
    /**
     * Kind 0 expects BookshelvesActivity, otherwise SettingSaveLocationActivity. The casts throw
     * if the task delivers other types.
     */
    override fun onChanged(state: ActivityTaskRunner.TaskState, result: Any?, error: Any?) {
        when (kind) {
            0 -> {
                val self = activity as BookshelvesActivity
                result as ContentBody?
                error as ApiResult?
                if (state != ActivityTaskRunner.TaskState.PENDING) {
                    // Nothing further is done once the task has left the pending state.
                }
            }
            else -> {
                val self = activity as SettingSaveLocationActivity
                result as Boolean?
                error as Throwable?
                if (self.isTaskSettled(state)) {
                    // The reference is dropped only once isTaskSettled accepts the state. Earlier
                    // states keep it.
                    self.deleteTask = null
                }
            }
        }
    }
}
