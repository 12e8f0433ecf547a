/*
 * Finds the bookmark LinearLayout in the host panel each time it is invoked, and casts the found
 * view.
 */
package app.epub.toc

import android.widget.LinearLayout
import app.lifecycle.ActivityHost
import jp.omni7.sevennet_br.R

internal class EpubBookmarkViewGetter(val host:TocPanel) : () -> LinearLayout {
    override fun invoke(): LinearLayout =
            ActivityHost.ViewFinder.findView(host, R.id.epub_viewer_bookmark) as LinearLayout
}
