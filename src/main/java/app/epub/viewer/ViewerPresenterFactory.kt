/*
 * Each call wraps the controller's current seek bar view in a new SeekBarAnchor.
 */
package app.epub.viewer

import app.epub.seekbar.SeekBarAnchor

class ViewerPresenterFactory(private val controller: ToolBarController) : () -> SeekBarAnchor {

    override fun invoke(): SeekBarAnchor {
        return SeekBarAnchor(controller.seekBarView())
    }
}
