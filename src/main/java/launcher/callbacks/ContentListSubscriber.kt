/*
 * Collects pages of bookshelf items, each paired with an optional content body, into the
 * activity's item list, and tracks paging through two flags on the activity. onNext appends a
 * non-empty page, sets loginInProgress once bookshelfPosition reaches the reported total, and
 * clears bookshelfPending. onCompleted then calls openBookshelf with the current position, but
 * only while loginInProgress is still false and the item list holds a null entry.
 */
package launcher.callbacks

import app.content.BookshelfItem
import app.content.model.ContentBody
import app.log.LogUtils
import app.paging.CountedEntities
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.login.LauncherAppLinksActivity
import rx.Subscriber

class ContentListSubscriber(
    val activity: LauncherAppLinksActivity,
    val sortKey: ContentSortKey
) :
    Subscriber<CountedEntities<Pair<BookshelfItem, ContentBody?>>>() {
    override fun onCompleted() {
        if (!activity.loginInProgress.get()) {
            val hasKoliable = activity.items.any { it == null }
            if (hasKoliable) {
                LauncherAppLinksActivity.openBookshelf(activity, sortKey, activity.bookshelfPosition)
            }
        }
    }

    override fun onError(e: Throwable) {
        LogUtils.logError("Error: $e")
        // An error also sets loginInProgress, which stops onCompleted() from loading further pages.
        activity.loginInProgress.set(true)
    }

    override fun onNext(entry: CountedEntities<Pair<BookshelfItem, ContentBody?>>?) {
        val totalCount: Int
        entry?.let {
            it.entities
                .takeUnless { it.isEmpty() }
                ?.let { activity.items.addAll(it) }
        }
        totalCount = entry?.totalCount ?: 0

        // ContentLoadAction has already advanced bookshelfPosition, so 40 loaded of 40 total stops
        // paging; a null entry gives a total of 0, which always stops it.
        if (activity.bookshelfPosition >= totalCount) {
            activity.loginInProgress.set(true)
        }

        activity.bookshelfPending.set(false)
    }
}
