/*
 * When the delete confirmation dialog is clicked, sends a delete request for the bookmark at the
 * stored position and attaches two callbacks: ItemRemovedCallback through done, ResultHandler
 * through fail.
 */
package app.epub.viewer

import android.content.DialogInterface
import app.sync.ResultHandler
import com.talbeza.android.ebook.content.api.BookmarkApiConfiguration
import com.talbeza.android.ebook.content.api.BookmarkApiRepository

/**
 * ブックマーク削除確認ダイアログの選択時の処理
 */
internal class BookmarkDeleteListener(
    private val adapter: BookmarkAdapter,
    private val position: Int,
    private val holder: BookmarkAdapter.BookmarkViewHolder,
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialogInterface: DialogInterface,
        which: Int,
    ) {
        // The bookmark id is read at click time, so position must still index adapter.items when
        // the dialog is clicked.
        val deleteTask = BookmarkApiRepository(BookmarkApiConfiguration.getInstance())
            .deleteBookmark(adapter.bookId, adapter.items[position].bookmarkId)
        deleteTask.done(ItemRemovedCallback(adapter, position))
        deleteTask.fail(ResultHandler(1, adapter, holder))
    }
}
