// Stand-in for the image loading library's request builder (image.ImageRequest, Picasso-style):
// shows the placeholder, then fetches the image over HTTP on the loader's pool, scales it to the
// requested size and sets it on the view. memoryFlags bit 1 skips the memory cache on read,
// invalidateFlags bit 1 skips the HTTP cache.
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import java.net.URL

class ImageRequest(val loader: ImageLoader, val uri: Uri) {
    class Spec {
        var targetWidth = 0
        var targetHeight = 0

        /** A 0 side keeps the aspect ratio of the other. */
        fun resize(width: Int, height: Int): Spec {
            targetWidth = width
            targetHeight = height
            return this
        }
    }

    interface Callback {
        fun onSuccess()
        fun onError(e: Exception)
    }

    val spec = Spec()
    var noCache = false
    var placeholderResId = 0
    var invalidateFlags = 0
    var memoryFlags = 0

    fun into(target: ImageView, callback: Callback?) {
        val key = uri.toString()
        val cached = if (memoryFlags and 1 == 0) loader.memoryCache.get(key) else null
        if (cached != null) {
            target.setImageBitmap(cached)
            callback?.onSuccess()
            return
        }
        if (placeholderResId != 0) {
            target.setImageResource(placeholderResId)
        }
        target.tag = key
        loader.executor.execute {
            try {
                val connection = URL(key).openConnection()
                connection.useCaches = !noCache && invalidateFlags and 1 == 0
                val bitmap = connection.getInputStream().use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalStateException("Undecodable image: $key")
                val scaled = scale(bitmap)
                loader.memoryCache.put(key, scaled)
                loader.mainHandler.post {
                    // A recycled view that now shows another URL keeps its image.
                    if (target.tag == key) {
                        target.setImageBitmap(scaled)
                    }
                    callback?.onSuccess()
                }
            } catch (e: Exception) {
                loader.mainHandler.post { callback?.onError(e) }
            }
        }
    }

    private fun scale(bitmap: Bitmap): Bitmap {
        var width = spec.targetWidth
        var height = spec.targetHeight
        if (width == 0 && height == 0) return bitmap
        if (width == 0) width = bitmap.width * height / bitmap.height
        if (height == 0) height = bitmap.height * width / bitmap.width
        return Bitmap.createScaledBitmap(bitmap, maxOf(width, 1), maxOf(height, 1), true)
    }
}
