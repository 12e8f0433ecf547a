/*
 * Counts activities between onActivityStarted and onActivityStopped with one counter; the other
 * callbacks are empty, and counting happens only once this is registered on the Application.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.os.Bundle

// 開始状態にあるActivityの数を数える
object ActivityCounter : Application.ActivityLifecycleCallbacks {
    /**
     * Volatile lets other threads read the latest count; only this object can change it.
     */
    @Volatile
    var startedCount: Int = 0
        private set

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--
    }
}
