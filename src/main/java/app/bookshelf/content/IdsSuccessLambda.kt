package app.bookshelf.content

import app.async.deferred.Promise
import app.error.ApiResult

/**
 * Adapts a promise to the plain success callback taken by deleteContents.
 */
class IdsSuccessLambda(val deferred: Promise<List<Long>, ApiResult, Unit>) : (List<Long>) -> Unit {

    override fun invoke(result: List<Long>) {
        deferred.resolve(result)
    }
}
