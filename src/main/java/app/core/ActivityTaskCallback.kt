/*
 * Runs one of three completion handlers for the given activity, chosen by the constructor's kind
 * value. Kind 0 removes the centered progress dialog and chains a content promise into a finish
 * listener. Kind 1 resets image cache, login id and session state after a data sync. Any other
 * kind casts the activity to the save-location settings screen and cleans it up once the state is
 * settled.
 */
package app.core

import app.bookshelf.BookshelfFactory
import image.ImageLoader
import app.listener.PostForceFinishListener
import app.rental.expiry.SessionState
import app.device.DeviceInfo
import app.ui.util.ActivityUtils
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.setting.SettingSaveLocationActivity
import h6.a_2
import h6.i_2

/**
 * Task callback bound to an activity; [kind] selects which completion handler runs.
 */
class ActivityTaskCallback(
    @JvmField val activity: GenericPublusApplicationActivity,
    @JvmField val kind: Int
) : a_2 {
    /**
     * Only the fallback branch reads state; no branch uses input or output.
     */
    override fun a(state: i_2.a_2, input: Any?, output: Any?) {
        when (kind) {
            0 -> {
                val host = activity
                ActivityUtils.removeFragmentByTag(host, "tag_progress_centering_dialog")
                BookshelfFactory.createContentPromise(host).then(PostForceFinishListener(host, 1))
            }
            1 -> {
                val host = activity
                ImageLoader.getInstance().memoryCache.evictAll()
                host.onDataSynced()
                DeviceInfo.resetLoginLocalId(host)
                val sessionState = SessionState.getInstance()
                // The flag is written while holding the singleton's monitor, so code synchronizing
                // on the same instance sees the update consistently.
                synchronized(sessionState) {
                    sessionState.active = true
                }
                ActivityUtils.removeFragmentByTag(host, "tag_progress_centering_dialog")
                // The flag is cleared last, so the forced logout counts as finished only after
                // cache, login id, session state and dialog have all been handled.
                host.forceLogoutStarted.set(false)
            }
            else -> {
                // This unchecked cast throws ClassCastException if a kind other than 0 or 1 is
                // paired with another activity type.
                val host = activity as SettingSaveLocationActivity
                // When the state is not settled, nothing is done and the cancel-progress dialog
                // stays in place.
                if (SettingSaveLocationActivity.isSettled(state)) {
                    ActivityUtils.removeFragmentByTag(host, "tag_cancel_changing_save_location_progress")
                    host.syncListChecks()
                }
            }
        }
    }
}
