/*
 * Holds one shared single-thread executor, so submitted tasks run one at a time in order;
 * ViewerOpenTask creates a content promise, attaches an ErrorCallback, then calls waitSafely(-1).
 */
package app.tasks

import app.bookshelf.BookshelfFactory
import app.bookshelf.ErrorCallback
import com.talbeza.android.publus.epub.EpubViewerActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundExecutor {

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    class ViewerOpenTask(
        private val context: EpubViewerActivity): Runnable {

        override fun run() {
            BookshelfFactory.createContentPromise(context).apply {
                fail (ErrorCallback(this@ViewerOpenTask, 1))
                waitSafely (-1)
            }
        }
    }
}
