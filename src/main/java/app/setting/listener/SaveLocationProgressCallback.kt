/*
 * Forwards copy progress to the activity. The value must be a Double or the cast throws.
 */
package app.setting.listener

import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import h6.g_2

class SaveLocationProgressCallback(private val activity: SettingSaveLocationActivity) : g_2 {
    override fun a(progress: Any?) {
        activity.updateCopyProgress(progress as Double)
    }
}
