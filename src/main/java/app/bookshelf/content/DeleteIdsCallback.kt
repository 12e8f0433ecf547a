/*
 * Receives the id set from DeleteTask and then either continues paging or finishes.
 */
package app.bookshelf.content

import app.async.Consumer
import app.content.Content
import app.error.ApiResult
import java.util.Date

class DeleteIdsCallback(
    val contentId: Long?,
    val owner: ContentDeleter,
    val savedContents: List<Content>,
    val date: Date?,
    val onSuccess: (List<Long>) -> Unit,
    val onFailure: (ApiResult) -> Unit
) : Consumer<Any?> {

    override fun onResult(result: Any?) {
        val ids = result as Set<Long>
        // A null next head id means the last page has been handled; otherwise the gathered ids,
        // merged contents and date go into the next deleteContents call.
        if (contentId != null) {
            owner.deleteContents(
                contentId,
                ids,
                savedContents,
                date,
                onSuccess,
                onFailure
            )
        } else {
            // The set becomes a list in its iteration order.
            onSuccess(ids.toList())
        }
    }
}
