/*
 * Click handler for the viewer whose behavior is chosen by mode, ignoring the clicked view. Mode 0
 * passes NavigationBarMode.Normal to the navigation bar's applyModeOrDefault. Any other mode moves
 * the viewer to a page using the activity's stored keepScale, which must be non-null, and a new
 * ViewerPageVisibilityListener.
 */
package app.epub.viewer

import android.view.View
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode

internal class ViewerClickListener2(private val activity: EpubViewerActivity, private val mode: Int)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                activity.navigationBar.applyModeOrDefault(
                    NavigationBarMode.Normal
                )
            }
            else -> activity.viewer.moveToPage(
                activity.keepScale!!,
                ViewerPageVisibilityListener(activity)
            )
        }
    }
}
