/*
 * Looks up the seek bar background through ToolBarController on each call, sets it INVISIBLE so it
 * still keeps its layout space, and returns it.
 */
package app.epub.viewer

import android.view.View
import app.lifecycle.ActivityHost.ViewFinder
import jp.omni7.sevennet_br.R

class HideSeekBarBackground(private val controller: ToolBarController) : () -> View {

    override fun invoke(): View {
        return (ViewFinder.findView(controller, R.id.seekBar_background) as View)
            .also { it.visibility = View.INVISIBLE }
    }
}
