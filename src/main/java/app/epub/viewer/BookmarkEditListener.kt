/*
 * Validates the name typed in the rename dialog. When the name is 1 to 255 characters, it sends an
 * update for the bookmark at index through BookmarkApiRepository, carrying over its id, position,
 * page number and the date captured when the dialog opened. Empty or overlong names get an error
 * dialog, and no request is made.
 */
package app.epub.viewer

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import com.talbeza.android.ebook.content.api.BookmarkApiConfiguration
import com.talbeza.android.ebook.content.api.BookmarkApiRepository
import app.bookshelf.content.ContentCallback
import jp.omni7.sevennet_br.R
import java.util.Date

class BookmarkEditListener(
    private val editText: EditText,
    private val adapter: BookmarkAdapter,
    private val index: Int,
    private val oldLastModifyDate: Date,
    private val holder: BookmarkAdapter.BookmarkViewHolder
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val newName = editText.getText().toString()
        // An unchanged name cannot get here because BookmarkTextWatcher keeps Apply disabled, but
        // a cleared field can, so empty text is rejected first.
        if (newName.length == 0) {
            val errorBuilder = AlertDialog.Builder(adapter.context)
                errorBuilder.setTitle(R.string.error_alert_bookmark_title)
            errorBuilder.setMessage(R.string.error_alert_bookmark_edit_none)
            errorBuilder.setPositiveButton("OK", null as DialogInterface.OnClickListener?)
            errorBuilder.show()
            return
        }

        // length counts UTF-16 chars, so 255 is the limit in those units.
        if (newName.length <= 255) {
            val bookmark = adapter.items[index]
            val promise = BookmarkApiRepository(BookmarkApiConfiguration.getInstance()).updateBookmark(
                adapter.bookId,
                bookmark.bookmarkId,
                bookmark.position,
                bookmark.pageNumber,
                oldLastModifyDate,
                newName
            )
            // ContentCallback receives the new name, the old date and the holder.
            // BookmarkUpdateCallback, registered through c, handles error and auth results.
            promise.b(
                ContentCallback(
                    adapter,
                    index,
                    oldLastModifyDate,
                    newName,
                    holder
                )
            )
            promise.c(BookmarkUpdateCallback(adapter, holder))
            return
        }

        val errorBuilder = AlertDialog.Builder(adapter.context)
        errorBuilder.setTitle(R.string.error_alert_bookmark_title)
        errorBuilder.setMessage(R.string.error_alert_bookmark_edit_too_long)
        errorBuilder.setPositiveButton("OK", null as DialogInterface.OnClickListener?)
        errorBuilder.show()
    }
}
