/*
 * Runs when the settings dialog appears: clears the FLAG_NOT_FOCUSABLE that
 * SettingsFragment.onCreateDialog set, then pushes the changed attributes to the already shown
 * decor view through the activity's WindowManager.
 */
package app.epub.viewer

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager

class DialogShowListener(
    private val dialog: Dialog,
    private val fragment: SettingsFragmentHost.SettingsFragment,
) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        val window = dialog.window!!
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Requires the fragment to still be attached; the !! throws otherwise.
        val activity = fragment.activity!!
        val windowManager =
            activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.updateViewLayout(window.decorView, window.attributes)
    }
}
