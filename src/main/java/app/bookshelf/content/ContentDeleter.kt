/*
 * Walks a remotely paginated content list starting from a head id. It saves each page locally and
 * gathers the ids of contents found deleted locally, returning them at the end. deleteContents
 * requests one page, SavedDeleteCallback runs DeleteTask on the executor, and DeleteIdsCallback
 * then either calls deleteContents again with the next head id and the gathered ids, or hands the
 * list to onSuccess. Failures reach onFailure.
 */
package app.bookshelf.content

import androidx.annotation.VisibleForTesting
import app.async.deferred.PromiseBase
import app.async.task.TaskExecutor
import app.content.Content
import app.data.realm.ContentRepository
import app.error.ApiResult
import app.paging.PaginatedEntities
import app.manager.BaseSyncManager
import app.search.ContentRepositoryFactory
import app.repository.ContentApiRepository
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import java.util.Date

@VisibleForTesting
class ContentDeleter(
    val kind: Int,
    originalContentRepository: OriginalContentApiRepository,
    realmContentRepository: ContentRepository
) : BaseSyncManager() {

    val originalRepository: ContentApiRepository = originalContentRepository
    val realmRepository: ContentRepositoryFactory = realmContentRepository
    val executor = TaskExecutor()

    fun deleteContents(
        nextHeadId: Long,
        savedIds: Set<Long>,
        savedContents: List<Content>,
        date: Date?,
        onSuccess: (List<Long>) -> Unit,
        onFailure: (ApiResult) -> Unit
    ) {
        (originalRepository.paginate(nextHeadId, kind)
                as PromiseBase<Pair<PaginatedEntities<Content>, Date>, ApiResult, Unit>).run {
            addOnSuccess(SavedDeleteCallback(savedContents, this@ContentDeleter, date, savedIds, onSuccess, onFailure))
            addOnFailure(FailureCallback(0, onFailure))
        }
    }
}
