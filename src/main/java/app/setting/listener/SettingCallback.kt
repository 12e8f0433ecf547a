/*
 * Completion handler whose behaviour is chosen by kind. Kind 0 finishes logout: it empties the
 * in-memory image cache, resets the login local ID, marks the session inactive and restarts at the
 * login web view in a fresh task. Any other kind treats target as the save-location activity. Once
 * the task settles, that path rebuilds the list and removes the detecting-progress fragment.
 */
package app.setting.listener

import android.content.Intent
import com.talbeza.android.publus.login.LoginWebViewActivity
import com.talbeza.android.publus.setting.SettingFragment
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import app.rental.expiry.SessionState
import app.device.DeviceInfo
import h6.a_2
import h6.i_2
import image.ImageLoader
import app.ui.util.ActivityUtils

class SettingCallback(val target: Any, val kind: Int) : a_2 {
    override fun a(taskState: i_2.a_2, params: Any?, result: Any?) {
        when (kind) {
            0 -> {
                val settingFragment = target as SettingFragment
                val imageLoader = ImageLoader.getInstance()
                imageLoader.memoryCache.evictAll()
                // With a null context the local ID reset is skipped, but logout still continues.
                settingFragment.context?.let { DeviceInfo.resetLoginLocalId(it) }
                val sessionState = SessionState.getInstance()
                // The flag is written while holding the singleton's lock, which other code locking
                // the same instance shares.
                synchronized(sessionState) {
                    sessionState.active = false
                }
                val intent = Intent(settingFragment.context, LoginWebViewActivity::class.java)
                // NEW_TASK with CLEAR_TASK discards existing activities, so Back cannot return to
                // logged-in screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                settingFragment.startActivity(intent)
            }
            else -> {
                val activity = target as SettingSaveLocationActivity
                if (SettingSaveLocationActivity.isSettled(taskState)) {
                    activity.populateList()
                    ActivityUtils.removeFragmentByTag(
                        activity,
                        "tag_detecting_save_location_progress"
                    )
                }
            }
        }
    }
}
