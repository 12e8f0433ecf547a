package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import content.ContentDescription
import deferred.ResultCallback
import kotlin.Pair
import promise.Promise
import request.ContentRequest

class ContentDownloadListener(private val activity: EpubViewerActivity, private val deferred: Promise<Any?, Any?, Any?>, private val content: ContentRequest) : ResultCallback {
    /**
     * A successful sync clears the resync flag, so the next load can use the stored copy directly.
     */
    override fun onResult(o: Any?) {
        val result = o as ContentDescription?
        activity.isSyncContentDescriptionRequired = false
        deferred.resolve(Pair(content, result))
    }
}
