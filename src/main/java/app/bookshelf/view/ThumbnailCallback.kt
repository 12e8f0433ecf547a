/*
 * Receives a Boolean telling whether a cached thumbnail has expired, then loads the thumbnail URL
 * into the image view. The request disables caching, uses resize arguments 400 and 0 and a
 * placeholder, and adds extra flag bits when the thumbnail has expired. When expired, it also
 * passes a cache entry for the URL and update date to the adapter's thumbnail cache, together with
 * a Promise. Any throwable from that call rejects the Promise.
 */
package app.bookshelf.view

import android.net.Uri
import android.widget.ImageView
import app.data.realm.BackendTask
import app.data.realm.TaskCallback
import app.data.realm.UrlCacheEntry
import com.talbeza.android.publus.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import deferred.Consumer
import app.error.ErrorResult
import image.ImageLoader
import image.ImageRequest
import jp.omni7.sevennet_br.R
import promise.Promise
import java.util.Date

/** Loads the thumbnail into the image view once it is known whether the cached thumbnail has expired. */
class ThumbnailCallback(val thumbnailUrl: String, val imageView: ImageView, val adapter: GenericBookshelfRecyclerAdapter<*>, val thumbnailUpdatedAt: Date) : Consumer {
    override fun onResult(value: Any?) {
        // The cast throws if the value is null or not a Boolean.
        val isExpired =  value as Boolean
        val loader = ImageLoader.getInstance()
        // The trim removes every character at or below a space, so a whitespace-only URL is
        // rejected before any request is built.
        if (thumbnailUrl.trim { it <= ' ' }.isEmpty()) {
            throw IllegalArgumentException("Path must not be empty.")
        }
        val request = ImageRequest(loader, Uri.parse(thumbnailUrl))
        request.noCache = true
        request.spec.resize(400, 0)
        request.placeholderResId = R.drawable.bookcover_placeholder_grid
        if (isExpired) {
            request.invalidateFlags = request.invalidateFlags or 1
            request.memoryFlags = 1 or request.memoryFlags
        }
        request.into(imageView, null)
        if (isExpired) {
            // Invalidate the cache entry of the expired thumbnail in the background.
            val cache = adapter.thumbnailCache
            val deferred = Promise<Unit, ErrorResult, Unit>()
            val entry = UrlCacheEntry(thumbnailUrl, thumbnailUpdatedAt)
            try {
                cache.realm.X(TaskCallback(0, entry, deferred), null, BackendTask(deferred, 0))
            } catch (e: Throwable) {
                deferred.reject(ErrorResult(e))
            }
        }
    }
}
