/*
 * On copy failure, clears the activity's copy task and deletes whatever was written under the
 * destination root. It then hands the failure Throwable to SaveLocationResultCallback, which
 * reports it or ignores it after deletion settles.
 */
package app.setting.listener

import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import app.rental.expiry.SaveLocation
import h6.e_2
import app.content.store.ContentStorage

class ChangeSaveLocationFailureCallback(private val activity: SettingSaveLocationActivity,
                                        private val destination: SaveLocation) : e_2<Any?> {
    override fun a(result: Any?) {
        activity.copyTask = null
        activity.startDeleteTask(ContentStorage.getContentDir(destination.root))
                .a(SaveLocationResultCallback(destination, activity, result as Throwable?))
    }
}
