// Stand-in for ShowcaseView (com.github.amlcurran.showcaseview 5.4.3) under its renamed name. The
// caller inlines the library's Builder and show(); the private members it reaches (shotStateStore,
// mEndButton, hasCustomClickListener, fadeInMillis, updateBitmap, setShowcaseDrawer,
// setBlockAllTouches) are handed on to the real class by reflection.
package app.showcase

import android.content.Context
import android.widget.Button
import com.github.amlcurran.showcaseview.ShowcaseDrawer
import com.github.amlcurran.showcaseview.ShowcaseView

open class TutorialShowcase(context: Context) : ShowcaseView(context, false) {

    /** ShotStateStore: dismissed = a single-shot showcase that has already been shot. */
    class DismissState(private val store: Any) {
        val isDismissed: Boolean
            get() = store.javaClass.getDeclaredMethod("hasShot")
                .apply { isAccessible = true }.invoke(store) as Boolean
    }

    val dismissState: DismissState
        get() = DismissState(field("shotStateStore").get(this)!!)

    /** The end button. */
    val overlayView: Button?
        get() = field("mEndButton").get(this) as Button?

    var isClickAttached: Boolean
        get() = field("hasCustomClickListener").getBoolean(this)
        set(value) = field("hasCustomClickListener").setBoolean(this, value)

    /** Fade-in duration in milliseconds. */
    val animationDuration: Long
        get() = field("fadeInMillis").getLong(this)

    /** Redraws the showcase bitmap around the current target. */
    fun layoutToTarget() {
        method("updateBitmap").invoke(this)
    }

    companion object {
        private fun field(name: String) =
            ShowcaseView::class.java.getDeclaredField(name).apply { isAccessible = true }

        private fun method(name: String, vararg types: Class<*>) =
            ShowcaseView::class.java.getDeclaredMethod(name, *types).apply { isAccessible = true }

        /** Builder.setShowcaseDrawer. */
        fun applyTheme(view: ShowcaseView, drawer: ShowcaseDrawer) {
            method("setShowcaseDrawer", ShowcaseDrawer::class.java).invoke(view, drawer)
        }

        /** Builder.blockAllTouches. */
        fun initialize(view: ShowcaseView) {
            method("setBlockAllTouches", Boolean::class.javaPrimitiveType!!).invoke(view, true)
        }
    }
}
