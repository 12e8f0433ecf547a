/*
 * Zero-argument success callback that resolves a Unit promise with Unit.
 */
package app.bookshelf.content

import app.async.deferred.Promise
import app.error.ApiResult

class UnitSuccessLambda(val deferred: Promise<Unit, ApiResult, Unit>) : () -> Unit {

    override fun invoke() {
        deferred.resolve(Unit)
    }
}
