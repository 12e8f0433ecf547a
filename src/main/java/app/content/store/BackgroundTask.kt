/*
 * Runs one of two background jobs chosen by an integer kind, casting its four untyped arguments to
 * the types that job needs. Kind 0 removes content bodies by id through
 * ContentStorage.withFileSystem and reports to a Promise. A thrown ApiResult becomes the
 * completion value; otherwise the promise succeeds with Unit. Any other kind looks up the
 * transport backend by name, decorates the event, and persists it inside the scheduler guard's
 * critical section. It then tells the callback null on success, or passes it the error.
 */
package app.content.store

import android.content.Context
import app.async.promise.Promise
import app.error.ApiResult
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import datatransport.scheduling.DefaultScheduler
import sync.PersistEventSection
import java.io.File

class BackgroundTask(
        private val kind: Int,
        private val first: Any?,
        private val second: Any?,
        private val third: Any?,
        private val fourth: Any?
): Runnable {
    override fun run() {
        when (kind) {
            // kind 0 deletes the given contents below the root directory
            0 -> {
                val context = first as Context
                val rootDir = second as File
                val deferred = third as Promise<Any?>
                val contentIds = fourth as List<Long>
                try {
                    ContentStorage.withFileSystem(ContentStorage.getContentDatabase(context), rootDir, ContentIdListAction(contentIds))
                } catch (result: ApiResult) {
                    deferred.complete(result)
                    // Returning here keeps succeed from also running on a promise that was already
                    // completed with the error.
                    return
                }
                deferred.succeed(Unit)
            }
            // any other kind schedules a transport event
            else -> {
                val scheduler = first as DefaultScheduler
                val transportContext = second as TransportContext
                val callback = third as TransportScheduleCallback
                val event = fourth as EventInternal
                try {
                    // The backend is looked up by the context's backend name, so an unregistered
                    // name yields null rather than an exception.
                    val backend = scheduler.backendRegistry.get(transportContext.backendName)
                    if (backend == null) {
                        val message = String.format("Transport backend '%s' is not registered", transportContext.backendName)
                        DefaultScheduler.LOGGER.warning(message)
                        // An unknown backend is reported as an IllegalArgumentException and the
                        // event is neither decorated nor persisted.
                        callback.onSchedule(IllegalArgumentException(message))
                    } else {
                        val decoratedEvent = backend.decorate(event)
                        scheduler.guard.runCriticalSection(PersistEventSection(scheduler, transportContext, decoratedEvent))
                        // The callback is told of success only after the persist section has
                        // returned, so any exception it throws goes to the catch below instead.
                        callback.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Every exception from lookup, decoration or persistence ends here, is logged
                    // and handed to the callback.
                    DefaultScheduler.LOGGER.warning("Error scheduling event " + e.message)
                    callback.onSchedule(e)
                }
            }
        }
    }
}
