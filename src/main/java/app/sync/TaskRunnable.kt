/*
 * Runs one of three jobs chosen by kind, casting target to the type that job needs. The sync
 * branch stops unless an activity is started and the session is active, then builds a chained task
 * whose success goes to SwitchCallback and whose failure goes to ResultHandler kind 0. It takes
 * the user-started flag from the bookshelf activity, so only a run the user began can show error
 * dialogs.
 */
package app.sync

import android.content.Context
import android.view.View
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import app.bookshelf.BookshelfFactory
import app.bookshelf.SwitchCallback
import app.bookshelf.series.BookshelfCallbackHandler
import scheduling.ContextScheduleInitializer
import app.data.realm.ContentUpdateHandler
import app.promise.ChainedTask
import app.rental.expiry.SessionState
import app.search.FindContentCondition
import app.util.ActivityCounter
import kotlin.jvm.internal.Ref

// kind 0: periodic bookshelf sync, 1: hide the store progress bar, otherwise: run a content sync task.
internal class TaskRunnable(
    private val target: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val ctx = target as Context
                // Skipped while the started-activity count is zero or below, so the timer does no
                // work while nothing is started.
                if (ActivityCounter.startedCount <= 0) {
                    return
                }
                // Also skipped while the session is not active.
                if (!SessionState.getInstance().active) {
                    return
                }

                val holder = SyncScheduler.ContextHolder(ctx)
                val repository = BookshelfFactory.createRealmContentRepository(holder.context)

                // Queries contents sorted by last-read time, with perPage set to 1, before the
                // sync chain starts.
                val condition = FindContentCondition(ContentSortKey.BY_LAST_READ_AT)
                condition.perPage = 1
                repository.findContents(condition, false)

                val showDialog = Ref.BooleanRef()
                val activity = holder.context
                // The user-started flag is consumed here: it is cleared so later periodic runs
                // stay quiet, and its value travels in showDialog to ResultHandler.
                if (activity is BookshelvesActivity && activity.syncStartedByUser) {
                    showDialog.element = true
                    activity.syncStartedByUser = false
                }

                val downloadPromise = BookshelfFactory.createContentPromise(holder.context)
                val onComplete = ContentUpdateHandler(holder, 1)
                // chain1 wraps the download promise with ContentUpdateHandler kind 1, and chain2
                // wraps chain1 with BookshelfCallbackHandler. All steps share the same holder, and
                // both result handlers are attached to the outer chain2 before execute.
                val chain1 = ChainedTask(downloadPromise, onComplete)
                val chain2 = ChainedTask(chain1, BookshelfCallbackHandler(holder))
                chain2.onSuccess(SwitchCallback(holder, 4))
                chain2.onFailure(ResultHandler(0, holder, showDialog))
                chain2.execute(-1L)
            }
            1 -> {
                val store = target as StoreWebViewActivity
                val bar = store.progressBar
                bar.setVisibility(View.GONE)
            }
            else -> {
                val contentSyncTask = target as ContextScheduleInitializer
                // The update runs as ContentUpdateHandler kind 3 on the initializer's own executor
                // rather than on the calling thread.
                contentSyncTask.executor.execute { ContentUpdateHandler(contentSyncTask, 3).execute() }
                return
            }
        }
    }
}
