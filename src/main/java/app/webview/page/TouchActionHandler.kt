/*
 * Turns raw WebView touch events into tap and drag-end callbacks while still passing every action
 * on. When the gesture state is 2, a finger lift ends the gesture as a drag end for horizontal
 * drags, otherwise as a tap.
 */
package app.webview.page

import android.view.MotionEvent
import com.talbeza.android.ebook.common.webview.EbookWebView

internal interface TouchActionHandler : EbookWebView.OnScrollChangedListener, EbookWebView.OnTouchEventListener {
    fun onTap()
    fun onTouchAction(action: Int)
    fun onDragEnd()
    fun getGestureState(): Int
    fun isHorizontalDrag(): Boolean

    override fun onTouchEvent(event: MotionEvent?) {
        // A null event is dropped entirely, and onTouchAction is not called.
        val action = event?.action ?: return

        // A lifted finger ends a gesture while the gesture state is 2
        if ((getGestureState() == 2)
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
            if (isHorizontalDrag())
                onDragEnd()
            else
                onTap()
        }
        // Runs for every action, after any tap or drag-end callback for the same lift.
        onTouchAction(action)
    }
}
