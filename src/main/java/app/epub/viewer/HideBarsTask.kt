/*
 * A Runnable, so the hide can be posted with a delay and cancelled.
 */
package app.epub.viewer

/**
 * Posted by ToolBarController 5000 ms after the bars were shown: hides them again.
 */
class HideBarsTask(private val controller: ToolBarController) : Runnable {
    override fun run() {
        controller.hideBars()
    }
}
