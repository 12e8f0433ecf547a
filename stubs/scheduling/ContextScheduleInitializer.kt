// Stand-in for datatransport's WorkInitializer (its executor, store and scheduler) merged into app/sync/TaskRunnable and
// app/data/realm/ContentUpdateHandler.
package scheduling

import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import java.util.concurrent.Executor

/**
 * Lacks WorkInitializer's SynchronizationGuard and its context-scheduling method.
 */
class ContextScheduleInitializer(val executor: Executor, val eventStore: ContextStore, val scheduler: WorkScheduler) {
    fun interface ContextStore {
        fun loadContexts(): Iterable<TransportContext>
    }
}
