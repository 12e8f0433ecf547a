/*
 * Wipes local state in the background. It first cancels every tracked download and all queued or
 * running calls on both HTTP clients. It then empties the bookshelf, content-storage and common
 * Realm databases, and finally deletes the sample and full content directories under rootDir.
 * Network work is stopped before the databases are cleared, so cancelled transfers are halted
 * before their records are removed.
 */
package app.error

import android.content.Context
import app.async.task.DeferredAsyncTask
import app.bookshelf.BookshelfFactory
import app.content.store.ContentDirectory
import app.content.store.ContentStorage
import app.download.ContentDownloader
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import io.realm.Realm
import sdk.util.SdkHelper
import java.io.File
import java.io.IOException

/**
 * Cancels running downloads and API calls, clears the local databases and deletes the stored contents.
 */
class CacheCleanupTask(val appContext: Context,
                       val rootDir: File)
    : DeferredAsyncTask<Void?, Unit, Unit>() {

    override fun runTask(vararg params: Void?) {
        val downloader = ContentDownloader.DEFAULT
        SdkHelper.log(downloader, "cancel all download tasks.")
        // Each download is cancelled with interruption allowed. The map is then replaced with a
        // new empty one rather than cleared in place.
        for (task in downloader.tasks.values) {
            task.fileTask.cancel(true)
        }
        downloader.tasks = LinkedHashMap()
        ApiConfigurationCommon.instance.okHttpClient.dispatcher().cancelAll()
        ApiConfigurationCommon.instance.fileOkHttpClient.dispatcher().cancelAll()
        // use closes each Realm instance even when deleteAll throws.
        Realm.getInstance(BookshelfFactory.createRealmConfiguration(appContext)).use { realm ->
            realm.executeTransaction { it.deleteAll() }
        }
        Realm.getInstance(ContentStorage.getRealmConfiguration(appContext)).use { realm ->
            realm.executeTransaction { it.deleteAll() }
        }
        Realm.getInstance(SessionInitializer.buildRealmConfiguration(appContext)).use { realm ->
            realm.executeTransaction { it.deleteAll() }
        }

        try {
            val sampleDir = File(rootDir, ContentDirectory.ContentDirectoryNames.getDirectoryName(ContentType.SAMPLE))
            if (sampleDir.exists()) {
                sampleDir.deleteRecursively()
            }
            val fullDir = File(rootDir, ContentDirectory.ContentDirectoryNames.getDirectoryName(ContentType.FULL))
            if (fullDir.exists()) {
                fullDir.deleteRecursively()
            }
        } catch (e: IOException) {
            throw ApiResult(e)
        }

        return Unit
    }

}
