/*
 * Chooses the drawable for an item's status badge from whether it has a sample, its download
 * status and, for finished downloads, its reading progress; 0 means no badge.
 */
package app.bookshelf.view

import app.content.BookshelfItem
import app.content.Content
import app.content.model.ContentBody
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.content.ContentDownloadStatus
import jp.omni7.sevennet_br.R

/**
 * Background of an item's reading status badge, the same statuses that the list describes in
 * words: not bought (no badge), by download status, and once downloaded by reading progress.
 */
object StatusBackgrounds {
    @JvmStatic
    fun backgroundFor(item: BookshelfItem, contentBody: ContentBody?): Int {
        if (!item.hasSample()) {
            return 0
        }
        // A missing body counts as not downloaded.
        return when (contentBody?.contentDownloadStatus ?: ContentDownloadStatus.UNDOWNLOADED) {
            ContentDownloadStatus.DOWNLOADING -> R.drawable.bookshelf_status_downloading
            // Only a Content carries reading progress. Any other item, or a progress other than
            // READING or FINISHED, shows as unread; a finished download read to the end gives
            // bookshelf_status_finished.
            ContentDownloadStatus.FINISHED -> when ((item as? Content)?.readingProgressStatus) {
                ReadingProgressStatus.READING -> R.drawable.bookshelf_status_reading
                ReadingProgressStatus.FINISHED -> R.drawable.bookshelf_status_finished
                else -> R.drawable.bookshelf_status_unread
            }
            else -> R.drawable.bookshelf_status_undownloaded
        }
    }
}
