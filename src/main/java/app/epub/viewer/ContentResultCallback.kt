package app.epub.viewer

import content.ContentDescription
import core.ContentException
import deferred.FailureCallback
import kotlin.Pair
import promise.Promise
import request.ContentRequest

/**
 * Failure handler for the sync. content is the description read locally before syncing and may be
 * null.
 */
class ContentResultCallback(private val content: ContentDescription?, private val deferred: Promise<Any?, Any?, Any?>, private val body: ContentRequest) : FailureCallback {
    override fun onFailure(o: Any?) {
        val error = o as ContentException?
        // A locally stored description is still usable when the sync fails.
        if (content != null) {
            deferred.resolve(Pair(body, content))
        } else {
            // With no local copy, the sync error is passed on as is, even if null.
            deferred.reject(error)
        }
    }
}
