/*
 * Lets sync tasks stop early: checkCancelled throws InterruptedException once the thread's
 * interrupt flag is set, and leaves the flag as it is.
 */
package app.manager

/**
 * Base of the objects that hold a sync's repositories and run its tasks. A task checks between
 * steps whether its thread was interrupted (a cancelled AsyncTask is interrupted) and stops there.
 */
open class BaseSyncManager {
    @Throws(InterruptedException::class)
    fun checkCancelled() {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("sync cancelled")
        }
    }
}
