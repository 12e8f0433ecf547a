/*
 * Failure callback that rejects a Unit promise with the ApiResult it is given.
 */
package app.bookshelf.content

import app.async.deferred.Promise
import app.error.ApiResult

class UnitErrorLambda(val deferred: Promise<Unit, ApiResult, Unit>) : (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        deferred.reject(result)
    }
}
