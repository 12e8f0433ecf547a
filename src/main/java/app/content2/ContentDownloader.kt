/*
 * Moves one file of a content download ahead in its pending work and notifies the owner's listener
 * once that file is available. raisePriority works on the job stored under the content id, and
 * holds the file queue's monitor while it edits files, priorityPath and pendingCallbacks.
 */
package app.content2

import android.content.Context
import app.content.model.ContentBody
import app.content.repository.ContentCache
import app.content3.RealmContentCache2
import sdk.util.SdkHelper

class ContentDownloader(context: Context, contentCacheRepository: RealmContentCache2) {
    var contentBody: ContentBody? = null
    var listener: DownloaderListener? = null
    val contentCacheRepository: ContentCache = contentCacheRepository

    companion object {
        @JvmStatic
        fun raisePriority(owner: ContentDownloader, contentBody: ContentBody, path: String) {
            val manager = app.download.ContentDownloader.DEFAULT
            // Queue entries are named by the stored encrypted path, so the plain path gets the
            // .enc suffix for lookups, while the callback keeps the plain path.
            val encryptedPath = path + ".enc"
            val callback = PriorityBoostAction(owner, path)
            SdkHelper.log(manager, "increase download priority for " + encryptedPath + " on id:" + contentBody.contentId + ".")
            val job = manager.tasks[contentBody.contentId]
            if (job != null) {
                val queue = job.fileTask
                synchronized(queue) {
                    if (queue.priorityPath != encryptedPath) {
                        val entry = queue.files.firstOrNull { it.path == encryptedPath }
                        if (entry != null) {
                            if (entry.downloaded) {
                                callback.invoke()
                            } else {
                                queue.pendingCallbacks[encryptedPath] = callback
                                // Move the entry right behind the current priority file.
                                val index = queue.files.indexOfFirst { it.path == queue.priorityPath } + 1
                                // Example: files [a, b, c, d] with priority b give index 2, and d
                                // at 3 is moved to make [a, b, d, c]; with no priority file found,
                                // index is 0 and the entry goes first. Only later entries move, so
                                // removing one does not shift index.
                                if (queue.files.indexOf(entry) > index) {
                                    queue.files.remove(entry)
                                    queue.files.add(index, entry)
                                }
                                queue.priorityPath = encryptedPath
                            }
                        }
                    }
                }
            }
        }
    }
}
