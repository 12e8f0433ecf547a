/*
 * Completion callback whose payload meaning depends on kind. For kind 0, the payload is a
 * ContentType, and every SlideEditorFragment among the activity's fragments deselects the given
 * content. For any other kind, the payload is a Promise, and the callback fetches the content from
 * the viewer's repository and resolves the promise. An ApiResult thrown by the fetch becomes a
 * null value rather than a rejection.
 */
package ui.handlers

import app.bookshelf.series.SlideEditorFragment
import app.content.model.ContentBody
import app.error.ApiResult
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.common.GenericPublusApplicationActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.async.callback.Consumer
import promise.Promise

class LoadCallback(
    val activity: GenericPublusApplicationActivity,
    val contentId: Long,
    val payload: Any,
    val kind: Int
) : Consumer<Any?> {
    override fun accept(result: Any?) {
        when (kind) {
            0 -> {
                val self = activity as BookshelvesActivity
                val contentId = this.contentId
                val contentType = payload as ContentType
                result as ContentBody?
                for (fragment in self.supportFragmentManager.fragments) {
                    (fragment as? SlideEditorFragment)?.deselectContent(contentId, contentType)
                }
            }
            else -> {
                val self = activity as EpubViewerActivity
                val contentId = this.contentId
                val promise = payload as Promise<Any?, Any?, Any?>
                val repository = self.contentRepository
                // Failure is folded into null, so whoever waits on the promise must treat a null
                // resolution as "not loaded".
                val content = try {
                    repository.getContent(contentId, true)
                } catch (e: ApiResult) {
                    null
                }
                // The flag is set before resolving, even when the fetch failed, so code reacting
                // to the promise already sees it true.
                self.isNewContent = true
                promise.resolve(content)
            }
        }
    }
}
