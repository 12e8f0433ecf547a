/*
 * Lets an object stand in for an activity's lifecycle. The default onCreate forwards to onCreate2,
 * and findView looks views up through the held activity.
 */
package app.lifecycle

import android.os.Bundle
import android.view.View
import com.talbeza.android.publus.common.GenericPublusApplicationActivity

interface ActivityHost {
    /**
     * onCreate2 runs only while this default is kept. An override that does not call it skips it.
     */
    fun onCreate(savedInstanceState: Bundle?) = onCreate2(savedInstanceState)
    fun onCreate2(savedInstanceState: Bundle?) {}
    fun onSaveInstanceState(outState: Bundle?)
    fun onDestroy()
    val activity: GenericPublusApplicationActivity

    fun findView(viewId: Int): View? = ViewFinder.findView(this, viewId)

    object ViewFinder {
        @JvmStatic
        fun findView(host: ActivityHost, viewId: Int): View? {
            return host.activity.findViewById<View>(viewId)
        }
    }
}
