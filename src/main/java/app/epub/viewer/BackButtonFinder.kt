/*
 * Supplier that looks up the toolbar's link back button and sets it INVISIBLE, so it keeps its
 * layout space, before returning it.
 */
package app.epub.viewer

import android.view.View
import android.widget.ImageButton
import jp.omni7.sevennet_br.R

class BackButtonFinder(private val view: ToolBarController) : () -> ImageButton {
    override fun invoke() =
        (view.findView(R.id.link_back_button) as ImageButton)
            .apply {
                visibility = View.INVISIBLE
            }
}
