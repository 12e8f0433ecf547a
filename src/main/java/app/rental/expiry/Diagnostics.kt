/*
 * A process-wide registry of content downloads keyed by content id, so a second start for the same
 * content joins the running deferred instead of downloading twice. startDownload creates a
 * DownloadEntry, records it and starts it. The entry's start forwards ContentDownloader progress
 * into its deferred and hands success and failure to CallbackHandler and ErrorCallback. When the
 * deferred settles, the entry removes itself, but only if the map still holds that same entry.
 * startDownload is synchronized, while reads and removals go through the concurrent map without
 * that lock.
 */
package app.rental.expiry

import android.content.Context
import app.bookshelf.content.ErrorCallback
import app.bookshelf.series.AppFiles
import app.content.model.ContentBody
import app.content.store.DownloadProgress
import app.download.ContentDownloader
import app.promise.Deferred
import app.storage.CallbackHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * The downloads of content files that the screens started, one entry per content id. The bookshelf
 * and the viewer observe an entry's deferred: progress, the finished body, or the failure (a
 * CancellationException when cancelled). An entry leaves the registry once its deferred settles.
 */
object Diagnostics {

    /**
     * A ConcurrentHashMap, so getEntry, removeEntry and the completion callback can run on any
     * thread without holding the object's lock.
     */
    @JvmStatic
    val downloadEntries: MutableMap<Long, DownloadEntry> = ConcurrentHashMap()

    /**
     * The same map under a second name; writes through it change the registry.
     */
    @JvmStatic
    val downloads: MutableMap<Long, DownloadEntry>
        get() = downloadEntries

    /**
     * Starts downloading the files of a licensed body, or returns the deferred of the download of
     * that content that is still running.
     */
    @JvmStatic
    @Synchronized
    fun startDownload(context: Context, contentBody: ContentBody): Deferred<ContentBody, Throwable, DownloadProgress> {
        val running = downloadEntries[contentBody.contentId]
        // A pending deferred is shared: the bookshelf and the viewer asking for the same id get
        // one deferred. A settled one whose removal hasn't happened yet is replaced by a fresh
        // download.
        if (running != null && running.deferred.isPending) {
            return running.deferred
        }
        // Uses the application context, so an entry that outlives a screen keeps no reference to
        // that activity.
        val entry = DownloadEntry(contentBody, context.applicationContext)
        // Stored before start. If the download settled at once, onComplete's removal would
        // otherwise run first and leave a settled entry behind.
        downloadEntries[contentBody.contentId] = entry
        entry.start()
        return entry.deferred
    }

    /** The viewer's name for [startDownload]. */
    @JvmStatic
    fun startFetch(context: Context, contentBody: ContentBody) = startDownload(context, contentBody)

    /**
     * find is the same lookup under a second name.
     */
    @JvmStatic
    fun getEntry(contentId: Long): DownloadEntry? = downloadEntries[contentId]

    @JvmStatic
    fun find(contentId: Long): DownloadEntry? = getEntry(contentId)

    /** Forgets the entry; a download still running goes on without it. */
    @JvmStatic
    fun removeEntry(contentId: Long) {
        // Unlike cancelDownload, this leaves the deferred pending and the downloader subscribed.
        downloadEntries.remove(contentId)
    }

    /**
     * remove is removeEntry under a second name.
     */
    @JvmStatic
    fun remove(contentId: Long) = removeEntry(contentId)

    /** Cancels the download of the content: its deferred fails with a CancellationException. */
    @JvmStatic
    fun cancelDownload(contentId: Long) {
        // The entry is cancelled first, so that the downloader's failure that follows finds it
        // settled and does not fetch the licence again.
        downloadEntries.remove(contentId)?.deferred?.cancel()
        // Runs even when no entry was registered, because the safe call above only skips the
        // cancel.
        ContentDownloader.DEFAULT.unsubscribe(contentId)
    }

    /** Cancels every download and empties the registry (the stored contents are about to go). */
    @JvmStatic
    fun clear() {
        // Loops over a snapshot of the keys, so removals by cancelDownload and entries added
        // meanwhile don't affect the loop.
        for (contentId in downloadEntries.keys.toList()) {
            cancelDownload(contentId)
        }
    }

    /**
     * One download. [content] is the body it started with; [contentBody] the body it runs with,
     * replaced when an expired download URL made it fetch the licence again.
     */
    class DownloadEntry(val content: ContentBody, val context: Context) {
        /**
         * Created pending; it is settled by the callbacks that start attaches, or by a cancel.
         */
        val deferred = Deferred<ContentBody, Throwable, DownloadProgress>()

        /**
         * The same deferred under a second name.
         */
        val promise: Deferred<ContentBody, Throwable, DownloadProgress>
            get() = deferred

        /**
         * start reads this on every call, so a replacement takes effect on the next start.
         */
        var contentBody: ContentBody = content

        /** Called after the deferred has been rejected. */
        val onError: () -> Unit = { onComplete() }

        init {
            // However the deferred settles (a cancel from a screen included), the entry is done.
            deferred.always { _, _, _ -> onComplete() }
        }

        /**
         * Downloads the files of [contentBody]. Success resolves the deferred (CallbackHandler);
         * a failure either fetches the licence again and comes back to [onContentBodyLoaded], or
         * rejects the deferred (ErrorCallback).
         */
        fun start() {
            // Each call begins a new ContentDownloader download under the current storage root,
            // with progress forwarded into this entry's deferred.
            ContentDownloader.DEFAULT.startDownload(context, contentBody, AppFiles.getStorageRoot(context))
                .onProgress { deferred.notifyProgress(it) }
                .onSuccess(CallbackHandler(this, 1))
                .onFailure(ErrorCallback(this, 2))
        }

        /** The licence was fetched again: the download starts over with the new body. */
        fun onContentBodyLoaded() {
            // The deferred stays pending across the restart, so observers see a single download.
            start()
        }

        fun onComplete() {
            // The two-argument remove deletes only while the id still maps to this entry, so a
            // newer download of the same content is left in place.
            downloadEntries.remove(content.contentId, this)
        }
    }
}
