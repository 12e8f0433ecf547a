/*
 * Bridges a deferred promise's success into a one-item Rx stream.
 */
package provider

import org.jdeferred.DoneCallback
import rx.Subscriber

/**
 * Hands a promise's result on to a stream subscriber, then completes the stream
 * (kind 3: the series-deletion result).
 */
class ResultRelay(val subscriber: Subscriber<Any?>, val kind: Int) : DoneCallback<Any?> {
    override fun onDone(result: Any?) {
        // onNext must come before onCompleted, because a subscriber takes no items after
        // completion.
        subscriber.onNext(result)
        subscriber.onCompleted()
    }
}
