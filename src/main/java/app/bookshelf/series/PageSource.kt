package app.bookshelf.series

import app.core.FragmentUtils
import app.log.LogUtils
import rx.Subscriber

/**
 * Ends a deletion started by SeriesBookshelfFragment2.deleteSelectedItems: the progress dialog
 * goes and the series list is loaded again, after a failure too.
 */
class PageSource(private val fragment: SeriesBookshelfFragment2) : Subscriber<Any?>() {

    override fun onNext(result: Any?) {}

    override fun onCompleted() {
        finish()
    }

    override fun onError(error: Throwable) {
        LogUtils.logWarnWithError("エラー ${error.cause ?: error}", error)
        finish()
    }

    private fun finish() {
        @Suppress("DEPRECATION")
        FragmentUtils.dismissDialogByTag(fragment, "tag_progress_centering_dialog", fragment.fragmentManager)
        fragment.reloadWithSortKey(fragment.sortKey)
    }
}
