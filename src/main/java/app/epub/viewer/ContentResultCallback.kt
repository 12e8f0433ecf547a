/*
 * Failure handler for the description sync in ContentLoadFunction. It resolves with the locally
 * read Content when there is one, and otherwise rejects with the received ApiResult, which may be
 * null.
 */
package app.epub.viewer

import app.content.Content
import app.content.model.ContentBody
import app.error.ApiResult
import deferred.FailureCallback
import kotlin.Pair
import promise.Promise

class ContentResultCallback(private val content: Content?, private val deferred: Promise<Any?, Any?, Any?>, private val body: ContentBody) : FailureCallback {
    override fun onFailure(o: Any?) {
        val error = o as ApiResult?
        // A locally stored description is still usable when the sync fails.
        if (content != null) {
            deferred.resolve(Pair(body, content))
        } else {
            deferred.reject(error)
        }
    }
}
