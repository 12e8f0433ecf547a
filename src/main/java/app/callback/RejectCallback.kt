/*
 * Forwards a jdeferred failure into another promise unchanged, so the outer promise fails with the
 * same value.
 */
package app.callback

import app.async.promise.Promise
import org.jdeferred.FailCallback

/**
 * Rejects [promise] with the failure it is given, as it is; [kind] is the caller's case (1: session
 * initialization).
 */
class RejectCallback(private val promise: Promise<*>, private val kind: Int) : FailCallback<Any?> {
    override fun onFail(result: Any?) {
        promise.reject(result)
    }
}
