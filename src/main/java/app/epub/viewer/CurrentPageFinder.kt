/*
 * Supplier returning the toolbar's current-page TextView, looked up again on every call.
 */
package app.epub.viewer

import android.widget.TextView
import jp.omni7.sevennet_br.R

class CurrentPageFinder(private val view: ToolBarController) : () -> TextView {
    override fun invoke() = view.findView(R.id.epub_viewer_current_page) as TextView
}
