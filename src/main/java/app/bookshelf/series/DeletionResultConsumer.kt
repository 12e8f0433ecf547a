/*
 * Subscribes to a shelf deletion. Whether the stream completes or errors, it dismisses the
 * progress dialog by its tag and reloads with the current sort key. Emitted items are ignored.
 */
package app.bookshelf.series

import app.core.FragmentUtils
import app.log.LogUtils
import com.talbeza.android.publus.bookshelf.fragment.GenericBookshelfListFragment
import rx.Subscriber

/**
 * Ends a deletion started by a shelf's deleteSelectedItems (all contents or the series list): the
 * progress dialog goes and the list is loaded again, after a failure too (whatever was deleted
 * before it is gone).
 */
class DeletionResultConsumer(private val fragment: GenericBookshelfListFragment) : Subscriber<Any?>() {

    override fun onNext(result: Any?) {}

    override fun onCompleted() {
        finish()
    }

    override fun onError(error: Throwable) {
        // Logs the cause when there is one, else the error itself, with the full throwable
        // attached.
        LogUtils.logWarnWithError("エラー ${error.cause ?: error}", error)
        finish()
    }

    private fun finish() {
        @Suppress("DEPRECATION")
        FragmentUtils.dismissDialogByTag(fragment, "tag_progress_centering_dialog", fragment.fragmentManager)
        fragment.reloadWithSortKey(fragment.sortKey)
    }
}
