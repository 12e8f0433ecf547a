/*
 * Removes the stored contents of several series. For each series it queries the content ids,
 * sorted by last read time, and deletes them through ContentStorage.withFileSystem. The first
 * ApiResult stops the loop and completes the promise with it; otherwise the promise succeeds with
 * Unit.
 */
package app.content.store

import android.content.Context
import app.async.promise.Promise
import app.content.Series
import app.data.realm.ContentRepository
import app.error.ApiResult
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import java.io.File

internal class SeriesContentsTask(private val context: Context, private val series: List<Series>,
                                  private val deferred: Promise<Any?>,
                                  private val contentRepository: ContentRepository,
                                  private val rootDir: File): Runnable {
    override fun run() {
        try {
            contentRepository.run {
                // One content database is opened before the loop and reused for every series.
                val database = ContentStorage.getContentDatabase(context)
                series.forEach { series ->
                    val ids = contentRepository.findContents(FindContentCondition(
                            sortKey = ContentSortKey.BY_LAST_READ_AT,
                            seriesId = series.id),
                            false).entities.map { it.id }

                    // Each series gets its own CachingRepository wrapper, so deletions run series
                    // by series, and series already handled before a failure stay deleted.
                    ContentStorage.withFileSystem(database, rootDir, {
                        it.deleteByIds(ids)
                    })
                }
            }
        } catch (result: ApiResult) {
            deferred.complete(result)
            return
        }
        deferred.succeed(Unit)
    }
}
