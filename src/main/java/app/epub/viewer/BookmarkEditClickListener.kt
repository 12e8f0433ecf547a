/*
 * Opens a rename dialog for the bookmark at index, prefilled with its current name. Its Apply
 * button hands the text to BookmarkEditListener and stays disabled until BookmarkTextWatcher sees
 * a changed name.
 */
package app.epub.viewer

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import jp.omni7.sevennet_br.R

class BookmarkEditClickListener(
    private val adapter: BookmarkAdapter,
    private val index: Int,
    private val holder: BookmarkAdapter.BookmarkViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val alertBuilder = AlertDialog.Builder(adapter.context)
        // index must still be valid in items, or this lookup throws.
        val bookmarkName = adapter.items[index].name
        val lastModifyDate = adapter.items[index].date
        alertBuilder.setTitle(bookmarkName)
        alertBuilder.setMessage(R.string.setting_save_bookmark_edit)
        val editText = EditText(adapter.context)
        editText.setText(bookmarkName)
        alertBuilder.setView(editText)
        alertBuilder.setPositiveButton(
            R.string.Dialog_Button_Label_Apply,
            BookmarkEditListener(
                editText,
                adapter,
                index,
                lastModifyDate,
                holder
            )
        )
        alertBuilder.setNegativeButton(R.string.Dialog_Button_Label_Negative, null)
        // getButton only returns the positive button once the dialog is shown, so disabling it has
        // to come after show().
        val dialog = alertBuilder.show()
        val apply = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        apply.setEnabled(false)
        apply.setTextColor(-3355444)
        editText.addTextChangedListener(
            BookmarkTextWatcher(
                bookmarkName,
                apply
            )
        )
    }
}
