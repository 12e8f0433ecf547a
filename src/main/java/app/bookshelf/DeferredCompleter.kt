/*
 * Adapts a j6.d object to a no-argument function that calls its n with Unit.
 */
package app.bookshelf

import app.error.ApiResult

/**
 * deferredを完了させる.
 */
class DeferredCompleter(val deferred: j6.d<Unit, ApiResult, Unit>) : () -> Unit{
    override operator fun invoke() {
        deferred.n(Unit)
    }
}
