/*
 * Shows a ProgressDialog that cannot be cancelled, wrapped in a DialogFragment. onCreateDialog
 * builds it directly, so the AlertDialog builder hooks just pass their inputs through. newInstance
 * lets AppFiles.putArguments fill the caller's Bundle before attaching it, and onCreateDialog
 * later reads optional "title" and "message" entries from that Bundle.
 */
package app.rental.expiry

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.bookshelf.series.AppFiles
import dialog.DialogFragmentBase

/**
 * 単なる ProgressDialog 用クラス。
 */
class ProgressDialogFragment2 : DialogFragmentBase() {
    override fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder {
        return builder
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val dialog = ProgressDialog(context)
        // Arguments must be set, as newInstance does, or args!! throws. A present key that maps to
        // null also throws at getString!!, while a blank string is simply skipped.
        if (args!!.containsKey("title") && !args.getString("title")!!.isBlank()) {
            dialog.setTitle(args.getString("title"))
        }
        if (args.containsKey("message") && !args.getString("message")!!.isBlank()) {
            dialog.setMessage(args.getString("message"))
        }
        // Neither cancellation nor touches outside dismiss the dialog; key events are routed to
        // DialogKeyListener.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener(DialogKeyListener(1))
        return dialog
    }

    override fun configureDialog(dialog: AlertDialog, args: Bundle): Dialog {
        return dialog
    }

    companion object {
        const val PLACEHOLDER_FLAG = 0

        fun newInstance(
                context: Context,
                args: Bundle,
                placeholder_flag: String?
        ): ProgressDialogFragment2 {
            val dialog = ProgressDialogFragment2()

            // The caller's Bundle is modified in place and then that same instance becomes the
            // fragment's arguments.
            AppFiles.putArguments(context, args, null, placeholder_flag, null)
            dialog.arguments = args

            return dialog
        }
    }
}
