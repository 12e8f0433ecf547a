/*
 * Ties seek bar events to ToolBarController. Every change refreshes the page labels, a drag
 * cancels the pending bar hide, and a release reports the page and schedules the hide again after
 * 5000 ms.
 */
package app.epub.viewer

import android.widget.SeekBar
import com.talbeza.android.publus.epub.widget.ReversibleSeekBar

/**
 * Keeps the page labels in step with the seek bar and, when the user lets go of it, hands the
 * chosen (zero-based) progress to the controller's progress listener.
 */
class SeekBarChangeListener(private val controller: ToolBarController) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        controller.updatePageLabels(seekBar as ReversibleSeekBar)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // The bars stay while the user drags.
        controller.handler.removeCallbacks(controller.hideBarsRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // With no progress listener the seek isn't reported, but the hide is still rescheduled.
        controller.progressListener?.onPageSeek(seekBar.progress)
        controller.handler.postDelayed(controller.hideBarsRunnable, 5000)
    }
}
