/*
 * Lazy initializer for the toolbar's buy button. It looks the button up, hides it with GONE, and
 * returns it, so the controller caches it hidden.
 */
package app.epub.viewer

import android.view.View
import android.widget.ImageButton
import jp.omni7.sevennet_br.R

class BuyButtonLambda(private val controller: ToolBarController) : Function0<Any> {
    override fun invoke(): Any {
        val view = controller.findView(R.id.epub_viewer_buy_button) as ImageButton
        view.visibility = View.GONE
        return view
    }
}
