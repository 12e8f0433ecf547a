/*
 * Shows a confirmation dialog titled with the bookmark's name. Only the positive button deletes,
 * through a BookmarkDeleteListener given the same adapter, position and holder.
 */
package app.epub.viewer

import android.app.AlertDialog
import android.view.View
import jp.omni7.sevennet_br.R

/**
 * The delete button of a bookmark row: asks for confirmation; BookmarkDeleteListener deletes it.
 */
class BookmarkDeleteClickListener(
    private val adapter: BookmarkAdapter,
    private val position: Int,
    private val holder: BookmarkAdapter.BookmarkViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A null negative listener means that button only closes the dialog.
        AlertDialog.Builder(adapter.context)
            .setTitle(adapter.items[position].name)
            .setMessage(R.string.setting_save_bookmark_delete)
            .setPositiveButton(R.string.Dialog_Button_Label_Positive, BookmarkDeleteListener(adapter, position, holder))
            .setNegativeButton(R.string.Dialog_Button_Label_Negative, null)
            .show()
    }
}
