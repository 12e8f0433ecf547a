/*
 * Supplier that looks up the table-of-contents ImageButton and disables it before returning it, so
 * the returned button ignores taps.
 */
package app.epub.viewer

import android.widget.ImageButton
import jp.omni7.sevennet_br.R

class TocButtonFinder(private val view: ToolBarController) : () -> ImageButton {
    override fun invoke(): ImageButton {
        return (view.findView(
            R.id.epub_viewer_table_of_contents_button
        ) as ImageButton).apply {
            isEnabled = false
        }
    }
}
