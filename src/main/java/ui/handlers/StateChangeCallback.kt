/*
 * Implements a for two activities, receiving a state plus a result and an error, with kind
 * choosing the branch. For kind 0, the values are only cast. For any other kind, the save-location
 * activity drops its deleteTask reference once SettingSaveLocationActivity.isSettled reports the
 * state as settled.
 */
package ui.handlers

import app.content.model.ContentBody
import app.error.ApiResult
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import h6.a_2
import h6.i_2

class StateChangeCallback(
    val activity: GenericPublusApplicationActivity,
    val kind: Int
) : a_2 {
    override fun a(state: i_2.a_2, result: Any?, error: Any?) {
        when (kind) {
            0 -> {
                val self = activity as BookshelvesActivity
                result as ContentBody?
                error as ApiResult?
                if (state != i_2.a_2.PENDING) {
                    // Nothing further is done once the task has left the pending state.
                }
            }
            else -> {
                val self = activity as SettingSaveLocationActivity
                // A non-null result that is not a Boolean fails this cast.
                result as Boolean?
                error as Throwable?
                if (SettingSaveLocationActivity.isSettled(state)) {
                    // Until the state is settled, the task reference is kept.
                    self.deleteTask = null
                }
            }
        }
    }
}
