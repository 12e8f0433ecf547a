/*
 * Saves reading progress off the main thread: records the page URI as contentBody's last opened
 * position, marks it finished when the page change event says so, and persists it only for
 * full-version content.
 */
package app.epub.viewer

import android.net.Uri
import android.os.AsyncTask
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.bookreader.PageChangeListener.PageChangeEvent

internal class ProgressSaveTask(
    private val uri: Uri,
    private val activity: EpubViewerActivity,
    private val config: PageChangeEvent
) : AsyncTask<Unit, Unit, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        // 最終閲覧位置を設定し、最後まで読んでいれば読了にする
        activity.contentBody?.apply {
            lastOpenedPosition = uri.toString()
            if (config.finished) {
                // Only ever set to FINISHED here; an unfinished event leaves the earlier status as
                // it was.
                readingProgressStatus = ReadingProgressStatus.FINISHED
            }
        }
        // 製品版の場合のみ、閲覧中のコンテンツの情報を保存
        if (activity.contentItem?.contentType === ContentType.FULL) {
            // contentBody must be non-null whenever the content is FULL; the !! throws otherwise.
            activity.contentRepository.save(listOf(activity.contentBody!!))
        }
    }
}
