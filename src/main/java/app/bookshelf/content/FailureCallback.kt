/*
 * Delivers a failure to onFailure; kind 0 expects an ApiResult, while any other kind also accepts
 * a plain Throwable and wraps it.
 */
package app.bookshelf.content

import app.async.ResultCallback
import app.error.ApiResult

class FailureCallback(
    val kind: Int,
    val onFailure: (ApiResult) -> Unit
) : ResultCallback<Any?> {

    override fun onResult(result: Any?) {
        when (kind) {
            0 -> onFailure(result as ApiResult)
            else -> onFailure(result as? ApiResult ?: ApiResult(result as Throwable))
        }
    }
}
