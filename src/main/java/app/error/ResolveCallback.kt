/*
 * Completes an async result when the task succeeds. Type 0 resolves a Promise<Unit>; any other
 * type sends one Unit to a Subscriber and then completes it.
 */
package app.error

import app.async.promise.Promise
import app.async.subscriber.Subscriber
import app.async.task.Consumer

class ResolveCallback(val target: Any, val type: Int): Consumer {
    override fun accept(result: Any?) {
        when (type) {
            0 -> {
                result as Unit?
                val deferred = target as Promise<Unit>
                deferred.resolve(Unit)
            }
            else -> {
                val s = target as Subscriber
                s.onNext(Unit)
                s.onComplete()
            }
        }
    }

}
