/*
 * Wraps showing a dialog so that it can be posted as a task.
 */
package util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import dialog.DialogFragmentBase

/**
 * Shows the dialog with the given listener receiving its button taps.
 */
class ShowDialogRunnable(
    private val dialog: DialogFragmentBase,
    private val listener: DialogFragmentBase.DialogListener,
    private val fragmentManager: FragmentManager,
    private val tag: String
) : Runnable {
    override fun run() {
        // The listener is set before show, so it is in place once the dialog appears; show commits
        // a fragment transaction, which throws after the manager has saved its state.
        dialog.callbacks = listener
        dialog.show(fragmentManager, tag)
    }
}
