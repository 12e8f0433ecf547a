/*
 * Adapts a j6.d object to a one-argument function that passes each ApiResult it receives to that
 * object's m.
 */
package app.bookshelf

import app.error.ApiResult

/**
 * 受け取った例外でdeferredを失敗させる.
 */
class ExceptionDeferredHandler(val deferred: j6.d<Unit, ApiResult, Unit>) : (ApiResult) -> Unit {
    override operator fun invoke(ebookException: ApiResult) {
        deferred.m(ebookException)
    }
}
