/*
 * Bridges a deferred promise's failure into an Rx error signal.
 */
package provider

import org.jdeferred.FailCallback
import rx.Subscriber

/**
 * Hands a promise's failure on to a stream subscriber as its error (kind 2: the series-deletion
 * failure).
 */
class ErrorRelay(val subscriber: Subscriber<Any?>, val kind: Int) : FailCallback<Any?> {
    override fun onFail(result: Any?) {
        // A Throwable is passed on as it is; any other value, null included, becomes an
        // IllegalStateException whose message is its toString, e.g. "null".
        subscriber.onError(result as? Throwable ?: IllegalStateException(result.toString()))
    }
}
