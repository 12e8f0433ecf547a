/*
 * An alert dialog fragment whose title, message and button texts travel in its arguments Bundle.
 * The two builder hooks return their input unchanged, so DialogFragmentBase's own setup decides
 * the dialog. newInstance fills in the button texts, lets AppFiles.putArguments add the title and
 * message, and attaches the bundle.
 */
package app.rental.expiry

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.bookshelf.series.AppFiles
import dialog.DialogFragmentBase
import jp.omni7.sevennet_br.R

/**
 * Plain alert dialog: title, message and up to two buttons from its arguments.
 */
class DialogFactory : DialogFragmentBase() {
    /**
     * Adds no builder settings of its own.
     */
    override fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder = builder

    override fun configureDialog(dialog: AlertDialog, args: Bundle): Dialog = dialog

    companion object DialogBuilder {
        /**
         * Button texts already in args win, including an explicit null; otherwise the given texts
         * are used (by default "OK" and "Close").
         */
        fun newInstance(
            context: Context,
            args: Bundle?,
            title: String?,
            message: String?,
            positiveText: String? = context.getString(R.string.Dialog_Button_Label_OK),
            negativeText: String? = context.getString(R.string.Dialog_Button_Label_Close)
        ): DialogFactory {
            // A caller's bundle is used and changed in place rather than copied; a null one is
            // replaced by a new Bundle.
            val arguments = args ?: Bundle()
            // A bundle that already holds negative_text "Cancel" keeps it, while a missing
            // positive_text gets positiveText, by default the OK label.
            if (!arguments.containsKey("positive_text")) {
                arguments.putString("positive_text", positiveText)
            }
            if (!arguments.containsKey("negative_text")) {
                arguments.putString("negative_text", negativeText)
            }
            AppFiles.putArguments(context, arguments, title, message, null)
            val dialog = DialogFactory()
            // Set on a new fragment that is not yet attached; Android refuses setArguments once a
            // fragment's state has been saved.
            dialog.arguments = arguments
            return dialog
        }
    }
}
