/*
 * Shows a list of string choices in an AlertDialog. newInstance fills the arguments Bundle that
 * DialogFragmentBase and configureBuilder read later.
 */
package com.talbeza.android.publus.common

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import dialog.ChoiceItemClickListener
import dialog.DialogFragmentBase
import app.bookshelf.series.AppFiles

import jp.omni7.sevennet_br.R

class ChoiceDialogFragment : DialogFragmentBase() {
    companion object {
        /**
         * The passed Bundle is changed in place; the default button texts and cancelability are
         * added only when the caller has not set those keys.
         */
        fun newInstance(context: Context, args: Bundle, choices: ArrayList<String>): ChoiceDialogFragment {
            val dialogFragment = ChoiceDialogFragment()

            if (!args.containsKey("positive_text")) {
                args.putString("positive_text", null)
            }
            if (!args.containsKey("negative_text")) {
                args.putString("negative_text", context.getString(R.string.Dialog_Button_Label_Close))
            }
            if (!args.containsKey("IS_CANCELABLE")) {
                args.putBoolean("IS_CANCELABLE", true)
            }
            // DialogFragmentBaseに必須項目セット
            AppFiles.putArguments(context, args, null, null, null)

            // The list is copied, so later changes to the caller's list do not reach the dialog.
            args.putStringArrayList(Args.CHOICES.name, ArrayList(choices))

            dialogFragment.arguments = args

            return dialogFragment
        }
    }

    enum class Args {
        CHOICES
    }

    override fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder {
        // Throws if the arguments did not come through newInstance, since CHOICES is then absent.
        val items: Array<String> =
                args.getStringArrayList(Args.CHOICES.name)!!.toTypedArray()
        builder.setItems(items, ChoiceItemClickListener(this))
        return builder
    }

    override fun configureDialog(dialog: AlertDialog, args: Bundle): Dialog {
        return dialog
    }
}
