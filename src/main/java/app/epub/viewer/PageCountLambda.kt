package app.epub.viewer

import android.widget.Button
import font.FontFaceLookup

class PageCountLambda(private val controller: ToolBarController) : Function0<Any> {
    override fun invoke(): Any {
        // Reading backButton forces that lazy initializer to run before this one.
        val backButton = controller.backButton.value
        val button = backButton as Button
        val lookup = FontFaceLookup(button)
        return lookup
    }
}
