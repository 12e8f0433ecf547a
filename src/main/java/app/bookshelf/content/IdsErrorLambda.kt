/*
 * Adapts a failure callback onto a list-of-ids promise by rejecting it with the ApiResult.
 */
package app.bookshelf.content

import app.async.deferred.PromiseBase
import app.error.ApiResult

class IdsErrorLambda(val deferred: PromiseBase<List<Long>, ApiResult, Unit>) : (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        deferred.reject(result)
    }
}
