/*
 * Lazy initializer that returns the content-navigation view as a ViewAnimator. ToolBarController
 * caches it as toolBarView and switches its displayed child.
 */
package app.epub.viewer

import android.widget.ViewAnimator
import jp.omni7.sevennet_br.R

class ViewAnimatorLambda(private val controller: ToolBarController) : Function0<Any> {
    override fun invoke(): Any {
        val view = controller.findView(R.id.epub_viewer_content_navigation)
        return view as ViewAnimator
    }
}
