/*
 * Receives the current page numbers after a link tap and picks the page on the tapped side of a
 * spread; when the activity opens the link, that page is stored in keepScale and the page counter
 * button is shown.
 */
package app.epub.viewer

import android.view.View
import android.widget.ImageButton
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.preference.TapPageDirecionISLeftORRight
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.TapEventListener.TapEvent
import app.bookreader.ValueCallback2
import epub.nav.ProgressionDirection

class PageIndexConsumer(
    private val viewer: BookPageView,
    private val activity: EpubViewerActivity,
    private val event: TapEvent
) : ValueCallback2<IntArray> {
    override fun accept(value: IntArray?) {
        val view = viewer
        val actvity = activity
        val evt = event
        var d = (value as IntArray?)?.let {
            val direction = activity.sampleEntry
            val tapPoint =
                if (evt.x <= view.width / 2)
                    TapPageDirecionISLeftORRight.LEFT
                else
                    TapPageDirecionISLeftORRight.RIGHT

            // With more than one index, the second is taken for a left tap in a right-to-left book
            // or a right tap in a left-to-right one: [10, 11] tapped on the left gives 11
            // right-to-left and 10 left-to-right.
            when {
                it.size != 1-> when {
                    direction === ProgressionDirection.RIGHT_TO_LEFT && tapPoint === TapPageDirecionISLeftORRight.LEFT -> it[1]
                    direction === ProgressionDirection.LEFT_TO_RIGHT && tapPoint === TapPageDirecionISLeftORRight.RIGHT -> it[1]
                    else -> it.first()
                }
                else -> it.first()
            }
        }
        // The link is opened even when no page numbers arrived; only storing the page is skipped.
        if(EpubViewerActivity.openLink(actvity, evt.link)) {
            d?.let {
                activity.keepScale = it
                (actvity.navigationBar.pageCounterLabel.value as ImageButton).visibility = View.VISIBLE
            }
        }
    }
}
