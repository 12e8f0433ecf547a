/*
 * Supplier that fetches the viewer's bookmark ImageButton from the toolbar controller unchanged on
 * each invocation.
 */
package app.epub.viewer

import android.widget.ImageButton
import jp.omni7.sevennet_br.R

class BookmarkButtonFinder(private val view: ToolBarController) : () -> ImageButton {
    override fun invoke() =
        view.findView(R.id.epub_viewer_bookmark_button) as ImageButton
}
