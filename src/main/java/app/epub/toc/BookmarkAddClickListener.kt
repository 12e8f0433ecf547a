/*
 * Adds a bookmark on tap unless the shared list already holds host.itemLimit entries, in which
 * case an error dialog is shown instead; the add itself runs later in BookmarkAddRunnable on the
 * main looper.
 */
package app.epub.toc

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.bookreader.BookPageView
import jp.omni7.sevennet_br.R

internal class BookmarkAddClickListener(
    private val addButton: Button,
    private val applyButton: Button,
    private val contentFormat: ContentFormat,
    private val host: TocPanel,
    private val viewer: BookPageView,
    private val bookmarkItems: ArrayList<Bookmark2>
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (bookmarkItems.size < host.itemLimit) {
            // ボタン連打防止のため
            addButton.isEnabled = false
            // The disabled button plus the 500 ms delay absorbs repeated taps, and
            // BookmarkAddRunnable enables the button again as the first step of run.
            Handler(Looper.getMainLooper()).postDelayed(BookmarkAddRunnable(addButton, applyButton, contentFormat, host, viewer, bookmarkItems), 500)
        } else {
            val builder = AlertDialog.Builder(applyButton.context)
            builder.setTitle(R.string.error_alert_bookmark_title)
            builder.setMessage(R.string.setting_save_bookmark_limit_error)
            builder.setNegativeButton(R.string.Dialog_Button_Label_Positive, null)
            builder.show()
        }
    }
}
