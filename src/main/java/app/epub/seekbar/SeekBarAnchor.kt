/*
 * Computes the window position of a seek bar's thumb as the anchor for a tutorial step. The
 * horizontal position follows the thumb, or a fixed inset from the right edge when the bar is
 * reversed. The vertical position is always the bar's middle.
 */
package app.epub.seekbar

import android.graphics.Point
import android.widget.SeekBar

import com.talbeza.android.publus.epub.widget.ReversibleSeekBar

import jp.omni7.sevennet_br.R

class SeekBarAnchor(seekBar: ReversibleSeekBar): TutorialStepButton(seekBar) {

    /**
     * Held as a plain SeekBar, so the when below smart-casts it back to reach isReversed.
     */
    private val seekBar: SeekBar = seekBar

    override fun getAnchorPoint(): Point {
        val location = IntArray(2)
        // Fills location with the bar's top-left x and y in window coordinates.
        seekBar.getLocationInWindow(location)
        val screenX: Int
        val screenY: Int

        when (seekBar) {
            is ReversibleSeekBar -> {
                if (seekBar.isReversed) {
                    screenX = location[0] + seekBar.width - seekBar.context.resources.getDimensionPixelSize(R.dimen.design_10px) - seekBar.thumb.bounds.width() / 2
                }
                else {
                    // Example: window x 100, thumb left 40 and width 20 give 100 + 40 + 10 = 150.
                    screenX = location[0] + seekBar.thumb.bounds.left + seekBar.thumb.bounds.width() / 2
                }
            }
            else -> {
                screenX = location[0] + seekBar.thumb.bounds.left + seekBar.thumb.bounds.width() / 2
            }
        }
        screenY = location[1] + seekBar.height / 2

        return Point(screenX, screenY)
    }

}
