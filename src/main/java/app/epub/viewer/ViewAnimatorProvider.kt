/*
 * Returns the epub_viewer_index view from the host as a ViewAnimator, looking it up afresh on
 * every call.
 */
package app.epub.viewer

import android.widget.ViewAnimator
import app.lifecycle.ActivityHost
import jp.omni7.sevennet_br.R

class ViewAnimatorProvider(private val activity: ActivityHost) : (() -> ViewAnimator) {
    override fun invoke(): ViewAnimator {
        return activity.findView(R.id.epub_viewer_index) as ViewAnimator
    }
}
