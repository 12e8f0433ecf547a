/*
 * Returns the toolbar ViewAnimator found through the host; the cast throws if the view is missing
 * or of another type.
 */
package app.epub.viewer

import android.widget.ViewAnimator
import jp.omni7.sevennet_br.R

class ToolbarLookup(private val host: ToolBarController) : () -> ViewAnimator {
    override fun invoke(): ViewAnimator =
        host.findView(R.id.epub_viewer_toolbar) as ViewAnimator
}
