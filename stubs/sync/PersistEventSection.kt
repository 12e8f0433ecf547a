// Stand-in for Firebase datatransport's persist step of DefaultScheduler.schedule under a renamed
// name: stores the event and asks the work scheduler for a first attempt, as the library does.
package sync

import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import datatransport.scheduling.DefaultScheduler

class PersistEventSection(
    private val scheduler: DefaultScheduler,
    private val transportContext: TransportContext,
    private val event: EventInternal
) : SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? {
        scheduler.eventStore.persist(transportContext, event)
        scheduler.workScheduler.schedule(transportContext, 1)
        return null
    }
}
