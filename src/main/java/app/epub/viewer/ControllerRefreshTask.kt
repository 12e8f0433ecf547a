/*
 * Re-applies the controller's toolbar state to that same controller when run.
 */
package app.epub.viewer

class ControllerRefreshTask(
    private val controller: ToolBarController
) : Runnable {
    override fun run() {
        controller.toolBarState.apply(controller)
    }
}
