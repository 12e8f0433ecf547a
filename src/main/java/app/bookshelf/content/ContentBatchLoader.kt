/*
 * Fetches content records one page of ids at a time from the remote repository and saves each page
 * locally, repeating until the id list runs out. loadBatch cuts the page from the id list and
 * requests it. ContentCallback then saves the page on the executor, and PageBatchCallback calls
 * loadBatch again for the next page. Failures reach onFailure through ErrorCallback or
 * FailureCallback.
 */
package app.bookshelf.content

import androidx.annotation.VisibleForTesting
import app.async.deferred.PromiseBase
import app.async.task.TaskExecutor
import app.content.Content
import app.data.realm.ContentRepository
import app.error.ApiResult
import app.manager.BaseSyncManager
import app.search.ContentRepositoryFactory
import app.repository.ContentApiRepository
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import kotlin.math.min

@VisibleForTesting
class ContentBatchLoader(
    originalContentRepository: OriginalContentApiRepository,
    realmContentRepository: ContentRepository
) : BaseSyncManager() {

    /**
     * Ids per request; with 1, page n covers only index n.
     */
    val pageSize = 1
    val originalRepository: ContentApiRepository = originalContentRepository
    val realmRepository: ContentRepositoryFactory = realmContentRepository
    val executor = TaskExecutor()

    fun loadBatch(contentIds: List<Long>, page: Int, onSuccess: () -> Unit, onFailure: (ApiResult) -> Unit) {
        // Example with pageSize 1 and 3 ids: page 2 gives offset 2 and until 3, so the last id;
        // page 4 gives offset 4 and until 3.
        val offset = page * pageSize
        val until = min(pageSize + offset, contentIds.size)
        val subList = try {
            contentIds.subList(offset, until)
        } catch (e: IllegalArgumentException) {
            // When offset is past the end, offset exceeds until and subList rejects it, so the
            // failure is reported and no request is made.
            onFailure(ApiResult(e))
            return
        }
        val callback = originalRepository.requestByContentIds(subList) as PromiseBase<List<Content>, ApiResult, Unit>
        // ContentCallback keeps page so that, after saving, it can ask for page + 1.
        callback.addOnSuccess(ContentCallback(
            page,
            this,
            contentIds,
            onSuccess,
            onFailure
        ))
        callback.addOnFailure(ErrorCallback(onFailure, 0))
    }
}
