/*
 * A context element found with context[JobHandle] through its companion Key; cancel takes an
 * optional cause.
 */
package app.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * The job of a coroutine, found in its context under [Key]; cancelling it stops the coroutine.
 */
interface JobHandle : CoroutineContext.Element {
    fun cancel(cause: CancellationException?)

    companion object Key : CoroutineContext.Key<JobHandle>
}
