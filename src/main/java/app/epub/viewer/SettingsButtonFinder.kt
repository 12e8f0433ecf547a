/*
 * Supplier that looks up the viewer's settings ImageButton and sets it INVISIBLE, so it keeps its
 * layout space, before returning it.
 */
package app.epub.viewer

import android.view.View
import android.widget.ImageButton
import jp.omni7.sevennet_br.R

class SettingsButtonFinder(private val view: ToolBarController) : () -> ImageButton {
    override fun invoke(): ImageButton {
        return (view.findView(R.id.epub_viewer_settings_button) as ImageButton).apply {
            visibility = View.INVISIBLE
        }
    }
}
