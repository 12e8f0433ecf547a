/*
 * Lets worker-thread tasks check for cancellation by thread interrupt.
 */
package app.task

import java.util.concurrent.CancellationException

/**
 * Base of tasks that run on a worker thread: the worker stops at [throwIfCancelled] once its
 * thread has been interrupted.
 */
abstract class BaseTask {

    @Throws(CancellationException::class)
    fun throwIfCancelled() {
        // isInterrupted leaves the interrupt flag set, so every later check throws again.
        if (Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }
}
