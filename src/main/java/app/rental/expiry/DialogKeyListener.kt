/*
 * Blocks key input to a dialog by reporting keys as handled.
 */
package app.rental.expiry

import android.content.DialogInterface
import android.view.KeyEvent

/**
 * Key listener of the progress dialogs. Kind 0 swallows the back key; kind 1 swallows every key,
 * so the dialog takes no input at all.
 */
class DialogKeyListener(private val kind: Int) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key. For kind 0, volume keys still pass while both the down
        // and the up events of back are eaten.
        return kind == 1 || keyCode == KeyEvent.KEYCODE_BACK
    }
}
