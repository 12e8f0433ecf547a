/*
 * One consumer class serves two unrelated results, chosen by kind, which each constructor sets.
 * Kind 0 continues ContentBatchLoader's paging after a fetch, and kind 1 applies a rename to a
 * bookmark row. The three shared fields mean different things in each mode.
 */
package app.bookshelf.content

import app.async.Consumer
import app.content.Content
import app.epub.viewer.BookmarkAdapter
import app.error.ApiResult
import java.util.Date

class ContentCallback : Consumer<Any?> {

    /**
     * 0 from the loader constructor and 1 from the bookmark constructor; it decides both the
     * branch in onResult and how idsOrDate, successOrName and failureOrHolder are cast.
     */
    val kind: Int
    val owner: Any
    val idsOrDate: Any?
    val index: Int
    val successOrName: Any?
    val failureOrHolder: Any?

    constructor(
        index: Int,
        owner: ContentBatchLoader,
        contentIds: List<Long>,
        onSuccess: () -> Unit,
        onFailure: (ApiResult) -> Unit
    ) {
        kind = 0
        this.owner = owner
        this.idsOrDate = contentIds
        this.index = index
        this.successOrName = onSuccess
        this.failureOrHolder = onFailure
    }

    constructor(
        owner: BookmarkAdapter,
        index: Int,
        date: Date,
        newName: String,
        holder: BookmarkAdapter.BookmarkViewHolder
    ) {
        kind = 1
        this.owner = owner
        this.index = index
        this.idsOrDate = date
        this.successOrName = newName
        this.failureOrHolder = holder
    }

    override fun onResult(result: Any?) {
        when (kind) {
            0 -> {
                result as List<Content>
                val loader = owner as ContentBatchLoader
                // Saves the fetched contents on the loader's executor, and only after that save
                // succeeds does PageBatchCallback request the next page, index + 1.
                loader.executor.execute(ContentDeleteTask(loader, result)).run {
                    addOnSuccess(PageBatchCallback(index + 1, loader, idsOrDate as List<Long>, successOrName as () -> Unit, failureOrHolder as (ApiResult) -> Unit))
                    // FailureCallback kind 1 accepts either an ApiResult or a plain Throwable from
                    // the task.
                    addOnFailure(FailureCallback(1, failureOrHolder as (ApiResult) -> Unit))
                }
            }
            else -> {
                (owner as BookmarkAdapter).run {
                    // The stored item is updated before the view, so that a later rebind shows the
                    // new date and name.
                    items[index].date = idsOrDate as Date
                    items[index].name = successOrName as String
                    (failureOrHolder as BookmarkAdapter.BookmarkViewHolder).titleView.text = successOrName as String
                    notifyItemRangeChanged(index, items.size)
                }
            }
        }
    }
}
