/*
 * Clears diagnostics and all stored content bodies, then sets the save location to internal
 * storage; a parallel TaskRunnable sleeping delay milliseconds, joined at the end, sets the
 * minimum run time.
 */
package app.tasks

import android.content.Context
import app.async.task.DeferredAsyncTask
import app.bookshelf.series.AppFiles
import app.content.store.ContentStorage
import app.rental.expiry.Diagnostics
import com.talbeza.android.publus.common.SaveLocationType

class CacheCleanupTask(private val context: Context, val delay: Long): DeferredAsyncTask<Unit, Unit, Unit>() {

    override fun runTask(vararg params: Unit) {

        // 処理全体が最低でも delay ミリ秒かかるように待機用スレッドを並行して動かす
        val thread = Thread(TaskRunnable(this, 0))
        thread.start()

        Diagnostics.clear()

        val contentDatabase = ContentStorage.getContentDatabase(context)

        // 100件ずつ全件取得してから削除 (削除しながらでは次のページのオフセットがずれる)
        contentDatabase.pagedBodies(100).toList().forEach { page ->
            page.entities.forEach { body ->
                contentDatabase.removeContentBody(body)
            }
        }

        thread.join()
        // Runs only after the join, so the location changes once deletion and the wait are both
        // done.
        AppFiles.setSaveLocationType(context, SaveLocationType.INTERNAL_STORAGE)
    }
}
