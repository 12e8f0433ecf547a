package app.tasks

import android.content.Context
import app.bookshelf.series.AppFiles
import app.content.store.ContentStorage

class SyncThread(private val context: Context): Thread() {
    fun syncPages(pageId:Long) {
        // Deletes the one content, then separately asks for sample deletion; each async call has its own
        // success and failure handlers.
        ContentStorage.deleteContentsAsync(context.applicationContext, AppFiles.getStorageRoot(context), listOf(pageId)).apply {
            done(BaseRealm())
            fail(SyncFailureHandler())
        }

        ContentStorage.deleteSampleAsync(AppFiles.getStorageRoot(context)).apply {
            done(BaseRealm())
            fail(SyncFailureHandler())
        }
    }

    companion object {
        const val defaultFlags = 0
    }
}
