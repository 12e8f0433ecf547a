/*
 * Lazy initializer that reads the controller's backButton, forcing that lookup, and wraps the
 * button in a TutorialStepButton.
 */
package app.epub.viewer

import android.widget.Button
import app.epub.seekbar.TutorialStepButton

class PageCountLambda(private val controller: ToolBarController) : Function0<Any> {
    override fun invoke(): Any {
        val backButton = controller.backButton.value
        val button = backButton as Button
        val lookup = TutorialStepButton(button)
        return lookup
    }
}
