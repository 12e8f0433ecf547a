/*
 * Supplier returning the toolbar's page-count TextView, looked up again on each call.
 */
package app.epub.viewer

import android.widget.TextView
import jp.omni7.sevennet_br.R

class PageCountFinder(private val view: ToolBarController) : () -> TextView {
    override fun invoke() =  view.findView(R.id.epub_viewer_page_count) as TextView
}
