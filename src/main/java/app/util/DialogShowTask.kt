/*
 * A Runnable that shows a dialog fragment under a tag, first calling
 * ActivityUtils.removeFragmentByTag with that same tag.
 */
package app.util

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.log.LogUtils
import app.ui.util.ActivityUtils

class DialogShowTask(private val activity: AppCompatActivity,
                     private val fragment: DialogFragment,
                     private val fragmentTag: String): Runnable {
    override fun run() {
        ActivityUtils.removeFragmentByTag(activity, fragmentTag)
        val supportFragmentManager = activity.supportFragmentManager

        // Failures from a missing fragment manager or a backgrounded activity are logged, not
        // rethrown, so the dialog is just skipped.
        try {
            fragment.show(supportFragmentManager, fragmentTag)
        } catch (e: NullPointerException) {

            LogUtils.logError(fragmentTag + ": cannot get SupportFragmentManager.")
            LogUtils.logError(activity.javaClass.simpleName + e.message)
        } catch (e: IllegalStateException) {

            LogUtils.logError(fragmentTag + ": cannot show a dialog when this activity is in background.")
            LogUtils.logError(activity.javaClass.simpleName + e.message)
        }
    }
}
