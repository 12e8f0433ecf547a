// Stand-in for datatransport's WorkInitializer (its store and scheduler) merged into
// app/data/realm/ContentUpdateHandler.
package scheduling

import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler

class ContextScheduleInitializer(val eventStore: ContextStore, val scheduler: WorkScheduler) {
    fun interface ContextStore {
        fun loadContexts(): Iterable<TransportContext>
    }
}
