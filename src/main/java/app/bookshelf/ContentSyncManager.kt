/*
 * Holds the update queue, the API and Realm content repositories, and a helper field that
 * createContentPromise hands ContentSyncTask to. The constructor takes concrete repositories and
 * exposes them only through the UpdateQueue, ContentApiRepository and LocalContentRepository
 * types.
 */
package app.bookshelf

import androidx.annotation.VisibleForTesting
import app.data.realm.ContentRepository
import app.manager.BaseSyncManager
import app.queue.UpdateQueue
import app.velririo.ResourceUpdateRepository
import app.repository.ContentApiRepository
import app.search.ContentRepositoryFactory as LocalContentRepository
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository

/**
 * コンテンツ同期に使うキュー、リポジトリ、タスク実行を保持する.
 */
@VisibleForTesting
class ContentSyncManager(
    queue: ResourceUpdateRepository,
    apiContentRepository: OriginalContentApiRepository,
    realmContentRepository: ContentRepository
) : BaseSyncManager() {
    val queue: UpdateQueue = queue
    val apiContentRepository: ContentApiRepository = apiContentRepository
    val realmContentRepository: LocalContentRepository = realmContentRepository
    val helper = i6.a_2()
}
