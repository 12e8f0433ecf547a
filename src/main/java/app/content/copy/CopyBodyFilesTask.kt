/*
 * Copies content bodies' files from one root directory to another on a background task, publishing
 * progress as a fraction of all bodies. runTask pages through the repository a hundred bodies at a
 * time and hands each body to copyBodyFiles. copyBodyFiles relies on runTask having set totalCount
 * and copiedCount first. Cancellation is checked both between bodies and between files.
 */
package app.content.copy

import app.async.task.DeferredAsyncTask
import app.content.model.ContentBody
import app.content.repository.ContentBodyRepository
import app.content.store.ContentDirectory
import app.error.WrappedException
import java.io.File
import java.io.IOException

class CopyBodyFilesTask(
        private val contentBodyRepository: ContentBodyRepository,
        private val srcRootDir: File,
        val dstRootDir: File) : DeferredAsyncTask<Unit, Double, Unit>() {

    private var totalCount = 0
    private var copiedCount = 0
    private val pageSize = 100

    override fun runTask(vararg params: Unit) {
        totalCount = contentBodyRepository.countBodies()
        if (totalCount > 0) {
            try {
                // Labelled so the cancellation check inside the inner loop can leave both loops at
                // once.
                COPY@ for (page in contentBodyRepository.pagedBodies(pageSize)) {
                    for (body in page.entities) {
                        if (isCancelled) break@COPY
                        copyBodyFiles(body)
                        copiedCount++
                    }
                }
            } catch (e: Exception) {
                // Any failure, including an IOException from copying or an ErrorResult from the
                // repository, leaves the task as a WrappedException.
                throw WrappedException(e)
            }
        }
    }

    @Throws(IOException::class)
    fun copyBodyFiles(body: ContentBody) {
        val srcDir = ContentDirectory(srcRootDir, body)
        val dstDir = ContentDirectory(dstRootDir, body)

        // This is the share finished before this body: with 1 of 4 bodies done it is 0.25, and if
        // this body has 2 files each copied file adds 1/2/4 = 0.125, publishing 0.375 and then
        // 0.5.
        val fileProgress = copiedCount / totalCount.toDouble()
        val files = body.files
        files.forEachIndexed { index, contentFile ->
            if (isCancelled.not()) {
                val srcFile = srcDir.resolveFile(contentFile.path)
                val dstFile = dstDir.resolveFile(contentFile.path)

                // A missing source file is skipped without error but still counts towards
                // progress.
                if (srcFile.exists()) {
                    dstFile.parentFile.apply {
                        if (exists().not()) {
                            if (mkdirs().not()) {
                                throw IOException("failed creation: $absolutePath")
                            }
                        } else if (isDirectory.not()) {
                            throw IOException("already exists, not directory: $absolutePath")
                        }
                    }
                    srcFile.inputStream().use { istream ->
                        dstFile.outputStream().use { ostream ->
                            istream.copyTo(ostream)
                        }
                    }
                }

                // Overall progress: finished bodies plus the share of this body's files done so far
                val filesProgress = (index + 1) / files.size.toDouble() / totalCount
                publishProgress(fileProgress + filesProgress)
            }
        }
    }
}
