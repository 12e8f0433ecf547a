// Stand-in for the image loading library the app reaches as image.ImageLoader (a Picasso-style
// loader; the library is not among the served dependencies): a process-wide instance holding a
// small memory cache of decoded thumbnails and a worker pool that fetches them.
package image

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageLoader private constructor() {
    val memoryCache = LruCache<String, Bitmap>(64)
    val executor: ExecutorService = Executors.newFixedThreadPool(2)
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private val shared by lazy { ImageLoader() }

        @JvmStatic
        fun getInstance(): ImageLoader = shared
    }
}
