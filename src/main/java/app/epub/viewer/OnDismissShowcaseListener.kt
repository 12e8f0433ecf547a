/*
 * Cleans up once the viewer's showcase has hidden; types other than 1 do nothing.
 */
package app.epub.viewer

import android.view.ViewGroup
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener
import com.talbeza.android.publus.epub.EpubViewerActivity

/**
 * Listens to the viewer's showcase. Type 1: once the showcase has faded out, it is taken off the
 * screen and the activity forgets it.
 */
class OnDismissShowcaseListener(
    private val activity: EpubViewerActivity,
    private val type: Int
) : SimpleShowcaseEventListener() {
    override fun onShowcaseViewDidHide(showcaseView: ShowcaseView) {
        when (type) {
            1 -> {
                (showcaseView.parent as? ViewGroup)?.removeView(showcaseView)
                // The activity's reference is cleared only if it still holds this showcase, so a
                // newer showcase shown in the meantime stays.
                if (activity.showcaseView?.overlay === showcaseView) {
                    activity.showcaseView = null
                }
            }
        }
    }
}
