/*
 * Handles one fetched page for ContentDeleter: merges it into the contents seen so far, runs
 * DeleteTask on the executor, then continues through DeleteIdsCallback.
 */
package app.bookshelf.content

import app.async.Consumer
import app.content.Content
import app.error.ApiResult
import app.paging.PaginatedEntities
import java.util.Date

class SavedDeleteCallback(
    val savedContents: List<Content>,
    val owner: ContentDeleter,
    val date: Date?,
    val deletedIds: Set<Long>,
    val onSuccess: (List<Long>) -> Unit,
    val onFailure: (ApiResult) -> Unit
) : Consumer<Any?> {

    override fun onResult(result: Any?) {
        (result as Pair<*, *>).run {
            val contents = (first as PaginatedEntities<Content>).entities
            val nextHeadId = (first as PaginatedEntities<*>).nextHeadId
            val mergedContents = savedContents + contents
            // A date given by the caller wins; otherwise the first response's date is used and
            // passed on, so every later page keeps it.
            val d = date ?: (second as Date?)
            // DeleteTask saves only this page's contents but receives the merged list for the
            // last-page check.
            owner.executor.execute(DeleteTask(
                owner,
                contents,
                d,
                nextHeadId,
                mergedContents,
                deletedIds
            )).run {
                addOnSuccess(DeleteIdsCallback(nextHeadId, owner, mergedContents, d, onSuccess, onFailure))
                addOnFailure(ErrorForwarder(onFailure, 0))
            }
        }
    }
}
