/*
 * Saves a bookmark for the page shown in viewer, then appends it to the shared bookmarkItems list
 * and refreshes the TOC list. The steps are: read the current page number, turn it into a progress
 * value, fetch the page location asynchronously, pick an unused default name, send the bookmark
 * through BookmarkApiRepository, and handle the outcome in the lambdas handed to the request.
 * Nothing is added locally until the lambda receiving the new bookmark id runs. Failures end as a
 * dialog or as a sync broadcast.
 */
package app.epub.toc

import android.app.AlertDialog
import android.widget.Button
import app.bookreader.ValueCallback2
import app.epub.viewer.BookmarkAdapter
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.log.LogUtils
import app.bookshelf.series.ViewerUtils
import app.rental.expiry.DialogFactory
import app.ui.util.ActivityUtils
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.content.api.BookmarkApiConfiguration
import com.talbeza.android.ebook.content.api.BookmarkApiRepository
import com.talbeza.android.publus.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import com.talbeza.bookreader.BookPageView
import jp.omni7.sevennet_br.R
import java.util.Date

internal class BookmarkAddRunnable(
    private val addButton: Button,
    private val applyButton: Button,
    private val contentFormat: ContentFormat,
    private val host: TocPanel,
    private val viewer: BookPageView,
    private val bookmarkItems:ArrayList<Bookmark2> )
    : Runnable {

    override fun run() {
        // This comes before any early exit, so the button disabled by BookmarkAddClickListener is
        // restored even when no page number is available.
        addButton.isEnabled = true
        //ページ番号を取得する
        val pageNos: IntArray? = viewer.currentPageNumbers
        val pageNo = if (pageNos == null) {
            null
        } else pageNos[0]
        if (pageNo != null) {
            // リフロー系ファイルではページ番号を進捗（0〜100）に変換する
            val progress: Int
            progress = if (contentFormat.rawValue == ContentFormat.REFLOWABLE.rawValue) {
                val totalPage: Int = viewer.totalPageCount
                // Maps the first page to 0 and the last to 100, rounding down: page 51 of 101
                // gives floor(100 * 50 / 100) = 50, and page 2 of 4 gives floor(33.3) = 33.
                Math.floor(100.0 * ((pageNo - 1).toDouble() / (totalPage - 1).toDouble())).toInt()
            } else {
                pageNo
            }
            // ページ位置を取得
            viewer.getCurrentLocation(ValueCallback2 { pagePosition ->
                if (pagePosition != null) {
                    val pagePositionStr = pagePosition.toString()
                    val date = Date()
                    // Starts from 'しおり' plus size + 1 and makes one pass over the list, raising
                    // the number each time a bookmark matches the current candidate: with
                    // bookmarks named しおり3 and しおり1, the candidate goes from しおり3 to しおり4 and
                    // stays there.
                    var bookmarkName = "しおり" + (bookmarkItems.size + 1)
                    var nameCount = 1
                    for (bookmark in bookmarkItems) {
                        if (bookmark.name == bookmarkName) {
                            nameCount++
                            bookmarkName = "しおり" + (bookmarkItems.size + nameCount)
                        }
                    }
                    val method = BookmarkApiRepository(BookmarkApiConfiguration.getInstance()).setBookmark(host.bookId, pagePositionStr, progress, date, bookmarkName)
                    method.b(h6.c<Long> { bookmarkId ->
                        bookmarkItems.add(Bookmark2(bookmarkId, pagePositionStr, progress, date, bookmarkName))
                        val adapter = host.tocList.adapter as BookmarkAdapter
                        // With three bookmarks after the add, position 3 is reported as inserted
                        // and a range of three starting at position 4 as changed; the list then
                        // scrolls to its last item.
                        adapter.notifyItemInserted(bookmarkItems.size)
                        adapter.notifyItemRangeChanged(bookmarkItems.size + 1, bookmarkItems.size)
                        host.tocList.scrollToPosition(host.tocList.adapter!!.itemCount - 1)
                    })
                    method.c(h6.e_2 { result ->
                        if (result is ApiErrorResult) {
                            val builder = DialogFactory.DialogBuilder.newInstance(host.activity, null, null,
                                ViewerUtils.getAlertMessage(result, applyButton.resources), null)
                            ActivityUtils.showDialogSafely(host.activity, builder,
                                StoreWebViewActivity.FragmentTag.MAINTENANCE_DIALOG.name)
                        } else if (result is ApiAuthResult) {
                            AllContentSyncBroadcastReceiver.send(applyButton.context, false, result)
                        } else {
                            val message = result.message
                            if (message != null) {
                                LogUtils.logError(message)
                            }
                            val builder = AlertDialog.Builder(applyButton.context)
                            builder.setTitle(R.string.error_alert_bookmark_title)
                                .setMessage(R.string.error_alert_bookmark_save)
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    })

                }
            })

        }
    }
}
