package app.content.store

import app.async.callback.ResultCallback
import app.async.promise.Promise
import app.error.ApiResult

class DeferredResultCallback(private val deferred: Promise<Any?>, private val kind: Int): ResultCallback {
    override fun accept(value: Any?) {
        // kind 0 wraps a thrown error, the other kinds pass the result on as it is
        when(kind) {
            // The value must be a Throwable here and an ApiResult in the other kinds, or the cast
            // throws ClassCastException.
            0 -> this.deferred.complete(ApiResult(value as Throwable))
            1 -> this.deferred.complete(value as ApiResult)
            else -> this.deferred.complete(value as ApiResult)
        }
    }
}
