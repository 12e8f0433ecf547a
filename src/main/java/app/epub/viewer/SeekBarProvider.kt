/*
 * Looks up the seek bar ViewAnimator through ToolBarController on every call; the cast throws if
 * that view is missing or is another type.
 */
package app.epub.viewer

import android.widget.ViewAnimator
import app.lifecycle.ActivityHost.ViewFinder
import jp.omni7.sevennet_br.R

class SeekBarProvider(private val controller: ToolBarController) : () -> ViewAnimator {
    override fun invoke(): ViewAnimator {
        return ViewFinder.findView(controller, R.id.epub_viewer_seekbar) as ViewAnimator
    }
}
