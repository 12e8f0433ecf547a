// Stand-in for datatransport's SynchronizationGuard pieces merged into app/data/realm/ContentUpdateHandler and app/content/store/BackgroundTask.
package sync

interface SyncGuard {
    fun interface GuardedTask<T> {
        fun execute(): T
    }
}

/** datatransport DefaultScheduler's critical section: persists the event and schedules its upload. */
class PersistEventSection(
    val scheduler: datatransport.scheduling.DefaultScheduler,
    val context: com.google.android.datatransport.runtime.TransportContext,
    val event: com.google.android.datatransport.runtime.EventInternal
) : com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? {
        scheduler.eventStore.persist(context, event)
        scheduler.workScheduler.schedule(context, 1)
        return null
    }
}
