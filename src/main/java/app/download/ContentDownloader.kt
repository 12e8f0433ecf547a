/*
 * Keeps at most one running download per content id. startDownload either returns the Deferred of
 * a still-running task for that id, or builds an EPUB or generic file task, may start it on the
 * executor, and records a DownloadTask wrapper for it. The wrapper relays the file task's
 * progress, success and failure into its own Deferred. It then removes its own map entry once the
 * task settles. unsubscribe cancels both the wrapper's Deferred and the file task.
 */
package app.download

import android.content.Context
import android.os.AsyncTask
import app.async.promise.Deferred
import org.jdeferred.Promise as ListenableTask
import app.async.task.TaskExecutor
import app.content.model.ContentBody
import app.content.store.ContentStorage
import app.content.store.DownloadProgress
import app.content3.RealmContentRepository
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import sdk.util.SdkHelper
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class ContentDownloader(private val apiConfiguration: ApiConfigurationCommon) {
    private val threadPolicy = TaskExecutor()

    /**
     * Maps each content id to its current wrapper in insertion order. A new task for the same id
     * overwrites the entry, and onTaskFinished removes it.
     */
    internal var tasks = LinkedHashMap<Long, DownloadTask>()

    private val emptyParams = arrayOfNulls<Void>(0)

    fun startDownload(context: Context, contentBody: ContentBody, rootDir: File): Deferred<ContentBody, Throwable, DownloadProgress> {
        val key = contentBody.contentId
        // The log call is wrapped so that an exception while formatting the body's fields cannot
        // stop the download from starting.
        try {
            SdkHelper.log(this, "start download for id:$key; its download URL expired at: ${contentBody.expirationDate} - " +
                    "ContentBody(contentId: ${contentBody.contentId}, version: ${contentBody.version}, status: ${contentBody.contentDownloadStatus}, type: ${contentBody.contentType}).")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val existingTask = tasks[key]
        // An existing task is reused only while its AsyncTask is unfinished and not cancelled. A
        // finished or cancelled task falls through and is replaced by a fresh one.
        if (existingTask != null
                && existingTask.fileTask.status != AsyncTask.Status.FINISHED
                && !existingTask.fileTask.isCancelled) {
            SdkHelper.log(this, "download task for id:$key ongoing already.")
            return existingTask.promise
        }

        val contentStorage : RealmContentRepository = ContentStorage.getContentDatabase(context)
        val task = when(contentBody.contentFileFormat) {
            ContentFileFormat.EPUB -> EpubDownloadTask(contentStorage, contentBody, apiConfiguration.fileOkHttpClient, rootDir)
            else -> ContentDownloadTask(contentStorage, contentBody, apiConfiguration.fileOkHttpClient, rootDir)
        }
        // Priority 2 starts at once; priority 1 only when the executor runs tasks in parallel.
        val priority = task.priority
        // A task with any other priority, or with priority 1 on a non-parallel executor, is
        // created and registered but not executed here.
        if (priority == 2
                || priority == 1 && threadPolicy.isParallel) {
            task.executeOnExecutor(threadPolicy.executor, *emptyParams)
        }
        task.promise()
        val downloadTask = DownloadTask(contentBody.contentId, task)
        tasks[contentBody.contentId] = downloadTask
        return downloadTask.promise
    }

    fun onTaskFinished(id: Long?) {
        SdkHelper.log(this, "finish id:$id.")
        // Keys are non-null content ids, so a null id matches no entry and nothing is removed.
        tasks.remove(id)
    }

    fun unsubscribe(id: Long) {
        SdkHelper.log(this, "unsubscribe id:$id.")
        // Cancels this entry's Deferred and its file task; the entry stays until that task completes.
        tasks[id]?.promise?.cancel()
        tasks[id]?.fileTask?.cancel(true)
    }

    inner class DownloadTask(val id: Long, val fileTask: ContentDownloadTask) {
        /**
         * This is the Deferred handed to callers. It changes only through the callbacks below or
         * through cancel() from unsubscribe.
         */
        val promise: Deferred<ContentBody, Throwable, DownloadProgress> = Deferred()

        init {
            fileTask.promise()
                    .onProgress { promise.notifyProgress(it) }
                    .onSuccess { promise.resolve(it) }
                    .onFailure { e ->
                        SdkHelper.log(this, if (e is CancellationException)
                            "download task for id:$id cancelled."
                        else
                            "download task for id:$id error occurs. $e")
                        promise.reject(e)
                    }
                    .onComplete { state, _, _ ->
                        if (state != ListenableTask.State.PENDING && tasks[id] === this@DownloadTask) onTaskFinished(id)
                    }
        }
    }

    companion object {
        /**
         * A shared instance built from ApiConfigurationCommon.instance.
         */
        @JvmField val DEFAULT = ContentDownloader(ApiConfigurationCommon.instance)
    }
}
