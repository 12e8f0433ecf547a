/*
 * Lazy initializer that returns the presenter's table-of-contents view as a LinearLayout. Any
 * other view type throws ClassCastException.
 */
package app.epub.viewer

import android.widget.LinearLayout
import jp.omni7.sevennet_br.R

class TocLayoutLambda(private val presenter: TableOfContentsPresenter) : Function0<Any> {
    override fun invoke(): Any {
        val view = presenter.findView(R.id.epub_viewer_table_of_contents)
        return view as LinearLayout
    }
}
