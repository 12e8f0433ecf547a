/*
 * Dialog fragment built by create, which fills the caller's bundle through AppFiles.putArguments
 * with the centred progress layout, clears positive_text and sets the bundle as the arguments.
 * configureBuilder leaves the builder unchanged, and configureDialog reads the same bundle to
 * decide how the dialog can be cancelled.
 */
package com.talbeza.android.publus.common

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import dialog.DialogFragmentBase
import app.rental.expiry.DialogKeyListener
import jp.omni7.sevennet_br.R
import app.bookshelf.series.AppFiles

open class ProgressDialogFragment : DialogFragmentBase() {
  companion object ProgressDialogCreator {
    fun create(context: Context, args: Bundle, namedParam: String?, message: String?): ProgressDialogFragment {
      val dialog = ProgressDialogFragment()
      AppFiles.putArguments(context, args, namedParam, message, R.layout.dialog_progress_centering)
      args.putString("positive_text", null as String?)
      dialog.arguments = args
      return dialog
    }
  }

  enum class Args {
    IS_KEYCODE_BACK_ACTIVE, IS_CANCELABLE_ON_TOUCH_OUTSIDE
  }

  final override fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder {
    return builder
  }

  final override fun configureDialog(dialog: AlertDialog, args: Bundle): Dialog {
    // IS_CANCELABLE is the default for the other two flags. With only IS_CANCELABLE=true, outside
    // touches cancel and no key listener is set. With none of the three set, all are false and
    // DialogKeyListener(0) is attached.
    val cancelable = args.getBoolean("IS_CANCELABLE", false)
    val canCancelOutside = args.getBoolean(Args.IS_CANCELABLE_ON_TOUCH_OUTSIDE.name, cancelable)
    val keyListenerEnabled = args.getBoolean(Args.IS_KEYCODE_BACK_ACTIVE.name, cancelable)
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(canCancelOutside)
    dialog.setOnKeyListener(if (!keyListenerEnabled) DialogKeyListener(0) else null)

    // Without title and message only the spinner is shown, so the window background is made transparent
    if (!args.containsKey("message") && !args.containsKey("title")) {
      // The !! assumes the dialog already has a window when this runs.
      val window = dialog.window!!
      window.setBackgroundDrawable(ColorDrawable(0))
    }

    return dialog
  }
}
