/*
 * Forwards a list choice to the dialog's listener, passing the chosen index where a button would
 * pass the request code.
 */
package dialog

import android.content.DialogInterface

/**
 * A tap on a choice reports its index as the request code of onPositiveClick.
 */
class ChoiceItemClickListener(private val fragment: DialogFragmentBase) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A missing tag becomes "". requireArguments throws if the dialog has no arguments.
        fragment.listener()?.onPositiveClick(which, fragment.tag ?: "", fragment.requireArguments())
    }
}
