/*
 * Passes one value to one of three receivers chosen by the integer kind given at construction,
 * casting both the stored target and the incoming value to the types that branch expects. Kind 0
 * resolves a download task's Deferred, and kind 1 marks a content entry finished on a fragment.
 * Any other kind converts bookmarks and then requests page numbers from the viewer.
 */
package app.download

import app.async.callback.Consumer
import app.bookshelf.series.AllContentsFragment
import app.content.model.ContentBody
import app.epub.toc.Bookmark2
import app.epub.viewer.PageDirectionConsumer
import app.epub.viewer.TableOfContentsBuilder
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.api.Bookmark
import com.talbeza.android.publus.epub.EpubViewerActivity

class CallbackDispatcher(private val target: Any, private val kind: Int) : Consumer<Any?> {

    override fun accept(t: Any?) {
        when (kind) {
            0 -> {
                // If the target or the value has the wrong type for this kind, the cast throws
                // ClassCastException before anything is resolved.
                val this_ = target as ContentDownloader.DownloadTask
                val result_ = t as ContentBody
                this_.promise.resolve(result_)
            }
            1 -> {
                val this_ = target as AllContentsFragment
                val it = t as ContentBody
                this_.updateStatus2(it.contentId, it, ContentDownloadStatus.FINISHED)
            }
            else -> {
                val this_ = target as EpubViewerActivity
                val it = t as List<Bookmark>
                // Each Bookmark is copied field by field into a Bookmark2, so the activity's list
                // is filled before fetchCurrentPageNumbers is called.
                for (contentsPoint: Bookmark in it) {
                    val bookmarkItem_ = Bookmark2(contentsPoint.bookmark_id, contentsPoint.position, contentsPoint.label, contentsPoint.date, contentsPoint.name)
                    this_.bookmarkList.add(bookmarkItem_)
                }
                this_.viewer.fetchCurrentPageNumbers(PageDirectionConsumer(TableOfContentsBuilder(this_), 0))
            }
        }
    }
}
