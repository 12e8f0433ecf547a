package app.lifecycle

import android.os.Bundle
import android.view.View
import com.talbeza.android.publus.common.GenericPublusApplicationActivity

interface ActivityHost {
    fun onCreate(savedInstanceState: Bundle?)
    fun onSaveInstanceState(outState: Bundle?)
    fun onDestroy()
    val activity: GenericPublusApplicationActivity

    /**
     * Returns null when the host's activity has no view with this id.
     */
    object ViewFinder {
        @JvmStatic
        fun findView(host: ActivityHost, viewId: Int): View? {
            return host.activity.findViewById<View>(viewId)
        }
    }
}
