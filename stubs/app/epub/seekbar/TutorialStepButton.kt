// Stand-in for ShowcaseView's ViewTarget (com.github.amlcurran.showcaseview 5.4.3) under its renamed
// name: getAnchorPoint is ViewTarget.getPoint, handed on to the real class.
package app.epub.seekbar

import android.graphics.Point
import android.view.View
import com.github.amlcurran.showcaseview.targets.ViewTarget

open class TutorialStepButton(view: View) : ViewTarget(view) {
    open fun getAnchorPoint(): Point = super.getPoint()

    final override fun getPoint(): Point = getAnchorPoint()
}
