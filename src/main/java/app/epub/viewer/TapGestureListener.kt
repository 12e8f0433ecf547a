/*
 * Routes taps on the book page view: link taps go to a page lookup, single taps in the outer
 * thirds turn the page, other single taps toggle the toolbar, and double taps switch between scale
 * 1 and a 2x zoom. Page turns use the view's marsView when present, otherwise its bookView, whose
 * scroll orientation and progression direction decide the move. Long presses are ignored.
 */
package app.epub.viewer

import android.graphics.PointF
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.epub.preference.TapPageMoveDirection
import com.talbeza.bookreader.BookPageView
import com.talbeza.bookreader.TapEventListener
import com.talbeza.bookreader.TapEventListener.TapEvent
import com.talbeza.bookreader.TapEventListener.TapTargetType
import app.bookreader.Direction
import jp.welvimex.android.chogazo.core.BookView

class TapGestureListener(
    private val activity: EpubViewerActivity,
    private val viewer: BookPageView
) : TapEventListener {
    override fun onSingleTap(event: TapEvent) {
        val tapPoint = event.targetType
        if (tapPoint == TapTargetType.INTERNAL_LINK || tapPoint == TapTargetType.EXTERNAL_LINK) {
            // these targets may open a link; the current page is looked up first
            viewer.fetchCurrentPageNumbers(PageIndexConsumer(viewer, activity, event))
        } else {
            val x = event.x
            // With a width of 900, leftEdge is 297 and rightEdge 603; only x below 297 or above
            // 603 is an edge, and both boundaries fall in the middle.
            val leftEdge = (viewer.width * 0.33f).toInt()
            val rightEdge = viewer.width - leftEdge
            val touchedLeftEdge = leftEdge > x
            val touchedRightEdge = x > rightEdge

            val touchedMoveDirection = when {
                touchedLeftEdge -> TapPageMoveDirection.LEFT
                touchedRightEdge -> TapPageMoveDirection.RIGHT
                else -> TapPageMoveDirection.NONE
            }
            val logicalDirection = touchedMoveDirection.toPhysicalDirection()


            // A middle tap, or an edge with no physical direction, toggles the toolbar instead of
            // turning the page.
            if (touchedMoveDirection === TapPageMoveDirection.NONE || (logicalDirection == null)) {
                with(activity.navigationBar) {

                    with(toolBarState) {
                        visible = !isVisible()
                    }
                    // The flipped flag takes effect only once apply runs.
                    toolBarState.apply(this)
                }
            } else {
                val tapMarsView = viewer.marsView
                if (tapMarsView != null) {
                    // the view numbers its directions 1 to 4 in enum order
                    val viewDirection = when (logicalDirection.ordinal) {
                        0 -> 1
                        1 -> 2
                        2 -> 3
                        3 -> 4
                        else -> return
                    }
                    tapMarsView.tryPageTurn(viewDirection, null)
                } else {
                    // With neither view present the tap does nothing.
                    val bookView = viewer.bookView ?: return
                    val isVertical = bookView.verticalScroll

                    // A direction that does not match the scroll orientation, such as LEFT in
                    // vertical mode, moves nothing.
                    when {
                        logicalDirection === Direction.UP && isVertical -> bookView.movePage(false, null)
                        logicalDirection === Direction.DOWN && isVertical -> bookView.movePage(true, null)
                        // A left tap passes true to movePage in a right-to-left book and false
                        // otherwise; a right tap passes the opposite.
                        logicalDirection === Direction.LEFT && !isVertical -> bookView.progressionDirection.let {
                            bookView.movePage(it == BookView.ProgressionDirection.RIGHT_TO_LEFT, null)
                        }
                        logicalDirection === Direction.RIGHT && !isVertical -> bookView.progressionDirection.let {
                            bookView.movePage((it == BookView.ProgressionDirection.RIGHT_TO_LEFT).not(), null)
                        }
                    }
                }
            }
        }
    }

    override fun onLongPress(event: TapEvent) {}

    override fun onDoubleTap(event: TapEvent) {
        // Any zoom resets to 1; only at scale 1 does the tap zoom to 2 around the tapped point.
        if (viewer.scale != 1f) {
            viewer.setScale(1.0f)
        } else {
            val pf = PointF(event.x, event.y)
            viewer.zoomTo(2.0f, pf)
        }
        // The toolbar state is re-applied after every double tap, in or out.
        activity.navigationBar.run { toolBarState.apply(this) }
    }
}
