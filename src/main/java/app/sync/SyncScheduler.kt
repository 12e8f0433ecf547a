/*
 * Runs the bookshelf sync on a single background daemon thread, which does not keep the process
 * alive. start schedules a kind-0 TaskRunnable at once and then at a fixed rate, and cancel stops
 * it. Both methods are synchronized and share the scheduled flag, so repeated start calls do not
 * stack tasks, and cancel before start does nothing.
 */
package app.sync

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /**
     * 300000 ms is five minutes between run starts.
     */
    private val intervalMillis: Long = 300000L
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(DaemonThreadFactory())
    @Volatile
    private var scheduled: Boolean = false
    internal val limit: Int = 0x1e0
    /**
     * Set only by start and read by cancel only after the scheduled check, so it is never read
     * uninitialized.
     */
    private lateinit var future: ScheduledFuture<*>

    @Synchronized
    fun cancel() {
        if (!scheduled) {
            return
        }
        // Passing true also interrupts a run that is already in progress on the executor thread.
        future.cancel(true)
        scheduled = false
    }

    @Synchronized
    fun start(context: Context) {
        if (scheduled) {
            return
        }
        future = executor.scheduleAtFixedRate(
            TaskRunnable(context, 0),
            0L,
            intervalMillis,
            TimeUnit.MILLISECONDS
        )
        scheduled = true
    }

    private class DaemonThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            val thread = Thread(runnable)
            thread.setDaemon(true)
            return thread
        }
    }

    internal class ContextHolder(
        val context: Context
    )
}
