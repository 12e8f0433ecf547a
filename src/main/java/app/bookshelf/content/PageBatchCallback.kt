/*
 * After a page is saved, continues ContentBatchLoader from page, which is already the next page
 * number.
 */
package app.bookshelf.content

import app.async.Consumer
import app.error.ApiResult

class PageBatchCallback(
    val page: Int,
    val owner: ContentBatchLoader,
    val contentIds: List<Long>,
    val onSuccess: () -> Unit,
    val onFailure: (ApiResult) -> Unit
) : Consumer<Any?> {

    override fun onResult(result: Any?) {
        // Example with pageSize 1 and 3 ids: page 3 gives 3 < 3, which is false, so onSuccess runs
        // once, after the last id.
        if (owner.pageSize * page < contentIds.size) {
            owner.loadBatch(
                contentIds,
                page,
                onSuccess,
                onFailure
            )
        } else {
            onSuccess()
        }
    }
}
