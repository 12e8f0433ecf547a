/*
 * Syncs queued content updates. It reads every queued request, drops repeats and loads local
 * content for each one. It then asks the API repository to update each item in turn, with
 * ContentLoadCallback marking requests done and ErrorCallback recording auth failures.
 */
package app.bookshelf

import app.content.Content
import app.error.ApiAuthResult
import app.error.ApiResult
import app.paging.ResourceUpdateRequest
import kotlin.jvm.internal.Ref

class ContentSyncTask(val owner: ContentSyncManager) : i6.g_2<Void, Void, Unit>() {
    @Suppress("UNCHECKED_CAST")
    override fun a(vararg params: Void?) {
        // キューのItemを全て取得する
        val items = owner.queue.getAll()

        // itemsの重複を除いたリストを作る
        val reqSet = HashSet<Long>()
        val requests = ArrayList<ResourceUpdateRequest>()
        for(request in items) {
            // Keeps the first request for each resourceId; for example, ids 5, 7, 5 give requests
            // for 5 and 7 only.
            if(reqSet.add(request.resourceId)) {
                requests.add(request)
            }
        }

        // 各requestに対応するContentを取得する
        val pairs = requests.map {
            Pair(it, owner.realmContentRepository.getContent(it.resourceId, false))
        }

        // Contentを持っているものについてコンテンツを更新
        for(pair in pairs) {
            owner.checkCancelled()
            val content = pair.second
            if(content != null) {
                val exception = Ref.ObjectRef<ApiAuthResult?>()
                val promise = owner.apiContentRepository.updateContent(content) as j6.b_2<Content, ApiResult, Unit>
                promise.b(ContentLoadCallback(owner, pair, 0))
                promise.c(ErrorCallback(exception, 0))
                try {
                    promise.k(-1L)
                    // ErrorCallback with tag 0 records only an ApiAuthResult. That result is
                    // rethrown here, escapes the InterruptedException catch and ends the loop.
                    // Other failures leave the reference null, and the next item runs.
                    val element = exception.element
                    if(element != null) {
                        throw element
                    }
                } catch(ignore: InterruptedException) {
                    // 割り込まれた場合は無視する
                }
            }
        }
    }
}
