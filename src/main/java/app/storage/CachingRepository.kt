/*
 * Wraps a ContentBodyRepository and delegates everything to it except deleteByIds. For each id,
 * that method marks the stored body's files as not downloaded, saves the body, and removes the
 * content directory under root. It then hands the ids to the wrapped repository.
 */
package app.storage

import androidx.annotation.VisibleForTesting
import app.content.repository.ContentBodyRepository
import app.error.ErrorResult
import java.io.File
import java.io.IOException

@VisibleForTesting
class CachingRepository(private val repository: ContentBodyRepository, root: File) : ContentBodyRepository by repository {

    private val contentDeleter = ContentDeleter( root = root )

    override fun deleteByIds(contentIds: List<Long>) {
        try {
            contentIds.forEach { id ->
                val body = findBodyById(id)

                if (body != null) {
                    body.files.forEach {
                        it.downloaded = false
                    }
                    saveBody(body, false)
                }

                contentDeleter.deleteContent(id)
            }
        } catch (e: IOException) {
            // An IOException is rethrown as ErrorResult. In that case the wrapped repository's
            // deleteByIds is not reached, and bodies already processed stay updated.
            throw ErrorResult(e)
        }

        repository.deleteByIds(contentIds)
    }
}
