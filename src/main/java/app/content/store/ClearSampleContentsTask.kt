/*
 * Deletes the whole sample-content folder below a root directory as a deferred async task, using
 * the same folder name ContentDirectory gives SAMPLE contents.
 */
package app.content.store

import app.async.task.DeferredAsyncTask
import com.talbeza.android.ebook.common.ContentType
import java.io.File

internal class ClearSampleContentsTask(private val root: File): DeferredAsyncTask<Void?, Unit, Any>() {
    override fun runTask(vararg params: Void?): Any {
        val sampleDir = File(root, ContentDirectory.ContentDirectoryNames.getDirectoryName(ContentType.SAMPLE))
        // A missing folder is not an error; the task still returns Unit.
        if (sampleDir.exists()) {
            sampleDir.deleteRecursively()
        }
        return Unit
    }
}
