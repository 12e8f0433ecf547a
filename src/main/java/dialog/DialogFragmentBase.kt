/*
 * onCreateDialog builds each dialog from its arguments: title, message, an optional inflated view,
 * the buttons and whether it can be cancelled. It then passes the result through configureBuilder
 * and, after create, configureDialog. One process-wide flag, isDialogShowing, lets only one of
 * these dialogs show at a time. show sets the flag, and any answer or dismissal clears it. Answers
 * go to the first DialogListener that listener() finds.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the app's alert dialogs. The arguments (see AppFiles.putArguments) hold "title",
 * "message", "layout_res_id", "positive_text", "negative_text" and "IS_CANCELABLE"; a null button
 * text leaves the button out. Button taps go to [callbacks], else the target or parent fragment,
 * else the activity, when it is a [DialogListener].
 */
abstract class DialogFragmentBase : DialogFragment() {

    interface DialogListener {
        fun onPositiveClick(requestCode: Int, tag: String, args: Bundle)
        fun onNegativeClick(args: Bundle, tag: String)
    }

    /**
     * Checked before the target, parent and activity, so it takes precedence over them.
     */
    var callbacks: DialogListener? = null

    /**
     * Gets the builder after the base has applied every argument, and may change or add to it.
     */
    abstract fun configureBuilder(builder: AlertDialog.Builder, args: Bundle): AlertDialog.Builder

    abstract fun configureDialog(dialog: AlertDialog, args: Bundle): Dialog

    open fun onCreateDialogBuilder(): AlertDialog.Builder = AlertDialog.Builder(requireActivity())

    /** Gets the view inflated from "layout_res_id" and returns the view the dialog shows. */
    open fun onCreateContentView(contentView: View): View = contentView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = onCreateDialogBuilder()
        args.getString("title")?.let { builder.setTitle(it) }
        args.getString("message")?.let { builder.setMessage(it) }
        // 0 means no custom view, since Android never assigns 0 as a resource id.
        val layout = args.getInt("layout_res_id", 0)
        if (layout != 0) {
            builder.setView(onCreateContentView(View.inflate(builder.context, layout, null)))
        }
        args.getString("positive_text")?.let {
            // Positive answers carry targetRequestCode, which is 0 when no target fragment was
            // set.
            builder.setPositiveButton(it) { _, _ -> listener()?.onPositiveClick(targetRequestCode, tag ?: "", args) }
        }
        args.getString("negative_text")?.let {
            builder.setNegativeButton(it) { _, _ -> listener()?.onNegativeClick(args, tag ?: "") }
        }
        // A missing key means the dialog cannot be cancelled.
        isCancelable = args.getBoolean("IS_CANCELABLE", false)
        // configureBuilder runs before create and configureDialog after it, so each works on its
        // own stage.
        return configureDialog(configureBuilder(builder, args).create(), args)
    }

    /** The flag is cleared first, so the listener can show the next dialog. */
    fun listener(): DialogListener? = isDialogShowing.set(false).let { callbacks }
        ?: targetFragment as? DialogListener
        ?: parentFragment as? DialogListener
        ?: activity as? DialogListener

    /** While one of these dialogs is showing, another is not shown. */
    override fun show(manager: FragmentManager, tag: String?) {
        // getAndSet tests and sets in one atomic step, so two racing calls put up a single dialog.
        // The call that loses shows nothing.
        if (isDialogShowing.getAndSet(true)) return
        super.show(manager, tag)
    }

    /** A cancel (the back key, a close button) is reported as the negative answer. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling reaches onNegativeClick like the negative button does, with the same
        // arguments and tag.
        listener()?.onNegativeClick(requireArguments(), tag ?: "")
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared on every dismissal, including one made from code, so the next show is not
        // blocked.
        isDialogShowing.set(false)
        super.onDismiss(dialog)
    }

    companion object {
        @JvmField
        val isDialogShowing = AtomicBoolean(false)
    }
}
