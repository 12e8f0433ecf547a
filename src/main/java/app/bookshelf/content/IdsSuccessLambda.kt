/*
 * Adapts a success callback onto a list-of-ids promise, resolving it with the ids received.
 */
package app.bookshelf.content

import app.async.deferred.PromiseBase
import app.error.ApiResult

class IdsSuccessLambda(val deferred: PromiseBase<List<Long>, ApiResult, Unit>) : (List<Long>) -> Unit {

    override fun invoke(result: List<Long>) {
        deferred.resolve(result)
    }
}
