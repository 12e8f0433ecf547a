// Stand-ins for two anonymous classes of ShowcaseView (com.github.amlcurran.showcaseview 5.4.3),
// package-private there: ShowcaseView's fade-in start listener (makes the view visible) and
// AnimatorAnimationFactory's animator listener that runs it when the animation starts.
package app.showcase

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class ShowcaseStartAction(private val view: View) {
    fun onAnimationStart() {
        view.visibility = View.VISIBLE
    }
}

class ShowcaseAnimationListener(private val action: ShowcaseStartAction) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        action.onAnimationStart()
    }
}
