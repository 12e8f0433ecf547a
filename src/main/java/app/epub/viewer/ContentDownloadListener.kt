/*
 * Settles the content-load promise after a successful sync. It clears the activity's resync flag,
 * then resolves with the body paired with the downloaded content.
 */
package app.epub.viewer

import com.talbeza.android.publus.epub.EpubViewerActivity
import app.content.Content
import app.content.model.ContentBody
import deferred.ResultCallback
import kotlin.Pair
import promise.Promise

class ContentDownloadListener(private val activity: EpubViewerActivity, private val deferred: Promise<Any?, Any?, Any?>, private val content: ContentBody) : ResultCallback {
    override fun onResult(o: Any?) {
        val result = o as Content?
        activity.isSyncContentDescriptionRequired = false
        deferred.resolve(Pair(content, result))
    }
}
