/*
 * Holds a fixed device id for the mock type alongside static list helpers: two download-status
 * tests on a content body and a lookup by content id. For example, entries [null, item 7, item 7]
 * with id 7 give index 1 with its pair.
 */
package app.bookshelf.ui

import app.content.BookshelfItem
import app.content.model.ContentBody
import app.device.DeviceIdProvider
import com.talbeza.android.ebook.content.ContentDownloadStatus

/**
 * Bookshelf list helpers on download state and list positions, and the device id of
 * DeviceIDType.MOCK_DEVICE_ID: the same id on every device.
 */
object MockDeviceIdProvider : DeviceIdProvider {
    override fun getDeviceId(): String = "MOCK_DEVICE_ID"

    /**
     * A body counts as loaded once a download has started for it (DOWNLOADING or FINISHED);
     * an UNDOWNLOADED body has nothing to resume or check.
     */
    @JvmStatic
    fun isContentLoaded(contentBody: ContentBody): Boolean =
        contentBody.contentDownloadStatus != ContentDownloadStatus.UNDOWNLOADED

    /**
     * Only DOWNLOADING is true here, so a FINISHED body is loaded but not downloading.
     */
    @JvmStatic
    fun isDownloading(contentBody: ContentBody): Boolean =
        contentBody.contentDownloadStatus == ContentDownloadStatus.DOWNLOADING

    /**
     * The first entry whose item has this id, with its position; null when none has (placeholders are skipped).
     */
    @JvmStatic
    fun findIndexedById(
        contents: List<Pair<BookshelfItem, ContentBody?>?>,
        contentId: Long
    ): IndexedValue<Pair<BookshelfItem, ContentBody?>?>? =
        contents.withIndex().firstOrNull { it.value?.first?.id == contentId }
}
