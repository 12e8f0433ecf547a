// Stand-in for datatransport's SynchronizationGuard merged into app/data/realm/ContentUpdateHandler.
package sync

interface SyncGuard {
    fun interface GuardedTask<T> {
        fun execute(): T
    }
}
