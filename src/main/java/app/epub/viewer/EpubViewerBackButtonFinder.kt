/*
 * Lazy initializer that looks up the viewer's back button through the controller and returns it
 * cast to Button.
 */
package app.epub.viewer

import android.widget.Button
import jp.omni7.sevennet_br.R

class BackButtonLambda(private val controller: ToolBarController) : Function0<Any> {
    override fun invoke(): Any {
        val view = controller.findView(R.id.epub_viewer_back_button)
        return view as Button
    }
}
