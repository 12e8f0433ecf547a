/*
 * Forwards download progress for one content to the owner with DOWNLOADING status; any value other
 * than a DownloadProgress makes the cast throw.
 */
package app.bookshelf.series

import org.jdeferred.ProgressCallback
import app.content.model.ContentBody
import app.content.store.DownloadProgress
import com.talbeza.android.ebook.content.ContentDownloadStatus

class DownloadingStatusListener(
        private val owner: AllContentsFragment,
        private val contentId: Long,
        private val contentBody: ContentBody,
) : ProgressCallback<Any?> {
    override fun onProgress(value: Any?) {
        val downloadProgress = value as DownloadProgress
        owner.updateStatus2(contentId, contentBody, ContentDownloadStatus.DOWNLOADING, downloadProgress)
    }
}
