// Stand-in for datatransport's DefaultScheduler (runtime.scheduling.DefaultScheduler; its fields are
// private there) merged into app/content/store/BackgroundTask: the members that branch reads.
package datatransport.scheduling

import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.util.logging.Logger

/**
 * Has no Executor, unlike datatransport's DefaultScheduler, which schedules work on one.
 */
class DefaultScheduler(
    val backendRegistry: BackendRegistry,
    val guard: SynchronizationGuard,
    val eventStore: EventStore,
    val workScheduler: WorkScheduler
) {
    companion object {
        val LOGGER: Logger = Logger.getLogger("TransportRuntime")
    }
}
