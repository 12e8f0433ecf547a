/*
 * The constructor's type picks the click action: 0 opens the table of contents, and any other
 * value finishes the showcase.
 */
package app.epub.viewer

import android.view.View
import com.talbeza.android.publus.epub.EpubViewerActivity

class ViewClickListener(private val activity: EpubViewerActivity, private val type: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> activity.showTableOfContents()
            else -> activity.finishShowcase()
        }
    }
}
