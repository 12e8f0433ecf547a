/*
 * Gives a button the width of the settings dialog's decor view after a layout pass, then
 * unregisters itself so later layouts leave it alone.
 */
package app.epub.viewer

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.LinearLayout
import app.epub.viewer.SettingsFragmentHost.SettingsFragment
import kotlin.jvm.internal.Ref

/**
Listener to change layout of dialog's width
 */
class DialogWidthLayoutListener(
    private val button: Button,
    private val fragment: SettingsFragment,
    private val listenerRef: Ref.ObjectRef<*>
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Falls back to a width of 0 when the fragment has no dialog or window yet.
        val screenWidth = fragment.dialog?.window?.decorView?.width ?: 0
        val lp = LinearLayout.LayoutParams(
            screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        button.layoutParams = lp
        // The shared ref must hold this listener instance, or the removal has no effect.
        button.viewTreeObserver.removeOnGlobalLayoutListener(
            listenerRef.element as ViewTreeObserver.OnGlobalLayoutListener?
        )
    }
}
