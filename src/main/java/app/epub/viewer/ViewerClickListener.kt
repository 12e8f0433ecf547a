/*
 * Click handler whose type picks between reloading bookmarks from the bookmark API and stepping
 * through the activity's showcase.
 */
package app.epub.viewer

import android.view.View
import com.talbeza.android.ebook.content.api.Bookmark
import com.talbeza.android.ebook.content.api.BookmarkApiConfiguration
import com.talbeza.android.ebook.content.api.BookmarkApiRepository
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.error.ApiResult
import app.download.CallbackDispatcher

class ViewerClickListener(
    private val activity: EpubViewerActivity,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // type 0 reloads the bookmarks, any other type advances the showcase
        when (type) {
            0 -> {
                // The list is emptied before the request is sent, so it is empty while the request
                // is pending.
                activity.bookmarkList.clear()
                val bookmarks = BookmarkApiRepository(BookmarkApiConfiguration.getInstance())
                    .getBookmarks(activity.contentId)
                val task = bookmarks
                task.done(CallbackDispatcher(activity, 2))
                task.fail(ErrorConsumer(activity, 1))
            }
            else -> {
                // Does nothing when no showcase view exists.
                val showcase = activity.showcaseView ?: return
                // A null current step also yields null, which finishes the showcase.
                val step = activity.showcaseStep?.next()
                activity.showcaseStep = step
                // Each click applies the next step to the showcase targets until next() returns
                // null, then finishShowcase runs.
                if(step != null) {
                    step.apply(showcase, activity.showcaseTargets)
                } else {
                    activity.finishShowcase()
                }
            }
        }
    }
}
