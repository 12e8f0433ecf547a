/*
 * Downloads a content body's EPUB archive, unpacks it into the content directory and keeps the
 * ContentBody state saved in the repository. runTask moves the body to DOWNLOADING and then to
 * FINISHED, or resets its files on cancellation or an empty file list. saveResponse streams the
 * HTTP body to disk with progress reports. reorderFiles extracts the archive, swaps in a new body
 * listing the extracted files and deletes the archive.
 */
package app.download

import app.content.model.ContentBody
import app.content.model.ContentFile
import app.content.store.ContentDirectory
import app.content.store.DownloadProgress
import app.content3.RealmContentRepository
import app.error.DownloadException
import app.storage.AtomicFileWriter
import app.storage.ProgressWriter
import app.storage.SourceWriter
import com.talbeza.android.ebook.content.ContentDownloadStatus
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.buffer
import okio.source
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class EpubDownloadTask(
    contentBodyRepository: RealmContentRepository,
    contentBody: ContentBody,
    httpClient: OkHttpClient,
    rootDir: File,
) : ContentDownloadTask(contentBodyRepository, contentBody, httpClient, rootDir) {

    override fun runTask(vararg params: Void?): ContentBody {
        // An already FINISHED body is returned unchanged, with no save or network call.
        if (contentBody.contentDownloadStatus == ContentDownloadStatus.FINISHED) {
            return contentBody
        }
        if (!isCancelled) {
            contentBody.contentDownloadStatus = ContentDownloadStatus.DOWNLOADING
            contentBodyRepository.saveBody(contentBody, false)
            // Only the first file of the body is downloaded; later entries are not fetched here.
            val file = contentBody.files.firstOrNull()
            if (file != null) {
                downloadFile(file)
            } else {
                resetAllFiles(contentBody)
                contentBodyRepository.saveBody(contentBody, false)
                throw DownloadException("contentBody does not have any files.")
            }
            if (!isCancelled) {
                // 全てのデータの準備が終わっているのでFINISHEDに
                contentBody.contentDownloadStatus = ContentDownloadStatus.FINISHED
            } else {
                // Cancellation during the download resets the files instead of marking FINISHED.
                // The final save below stores either outcome.
                resetAllFiles(contentBody)
            }
        } else {
            resetAllFiles(contentBody)
        }
        contentBodyRepository.saveBody(contentBody, false)
        return contentBody
    }

    override fun reorderFiles(file: File) {
        val directory = ContentDirectory(rootDir, contentBody)
        val zipFile = ZipFile(file)
        val extractedFiles = mutableListOf<File>()
        // entries() throws IllegalStateException on a closed zip. In that case the zip is closed
        // and the error is rethrown as DownloadException.
        val entries = try {
            zipFile.entries()
        } catch (e: IllegalStateException) {
            zipFile.close()
            throw DownloadException("extracting epub file failed.")
        }
        try {
            val baseDir = File(directory.directoryPath).canonicalFile
            for (entry in entries) {
                if (!entry.isDirectory) {
                    val path = entry.name
                    val path2 = directory.resolveFile(path)
                    // Entry names come from the archive, so any entry whose resolved file lies
                    // outside baseDir aborts extraction.
                    if (!isInsideDirectory(baseDir, path2)) {
                        throw DownloadException("extracting epub file failed.")
                    }
                    val b = zipFile.getInputStream(entry).source().buffer()
                    AtomicFileWriter.writeAtomically(b, File("${path2.absolutePath}.temp"), path2, SourceWriter)
                    extractedFiles.add(path2)
                }
            }
        } catch (e: IOException) {
            // Any IOException while reading or writing entries surfaces as DownloadException. The
            // finally block closes the zip on every path.
            throw DownloadException("extracting epub file failed.")
        } finally {
            zipFile.close()
        }

        val reorderedFiles = extractedFiles.map {
            // Stored paths are made relative to the content directory. For example,
            // /data/c/OEBPS/a.xhtml minus /data/c gives /OEBPS/a.xhtml, and the leading slash is
            // then dropped.
            var path = it.path.removePrefix(directory.directoryPath)
            if (path.startsWith("/")) {
                path = path.removePrefix("/")
            }
            ContentFile(size = it.length().toInt(), path = path, downloaded = true)
        }
        // The new copy holding the extracted list is saved and then becomes the task's
        // contentBody.
        val newBody = contentBody.copy(files = reorderedFiles)
        contentBodyRepository.saveBody(newBody, false)
        contentBody = newBody

        // The archive is deleted only after the new file list is saved; a failed delete throws.
        if (!file.delete()) {
            throw DownloadException("removing zip file failed.")
        }
    }

    private fun isInsideDirectory(baseDir: File, target: File): Boolean {
        val targetPath = target.canonicalPath
        val basePath = baseDir.path
        // A trailing separator is added so that a sibling such as /data/c2 does not match base
        // /data/c. By contrast, /data/c/x starts with /data/c/ and passes.
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return targetPath.startsWith(prefix)
    }

    override fun saveResponse(response: Response, localPath: String, file: ContentFile): File {
        val responseError = checkResponse(response)
        if (responseError != null) {
            throw responseError
        }

        val directory = ContentDirectory(rootDir, contentBody)
        // This writer only supplies the source, temporary file and destination. The write itself
        // runs through writeAtomically, with a ProgressWriter wrapping it.
        val atomicFileWriter = AtomicFileWriter(
            source = response.body()!!.source(),
            destination = directory.resolveFile(localPath)
        )
        // 進捗の更新を受け取るためのコールバックを準備
        publishProgress(DownloadProgress(
            file = file,
            value = 0f,
            isMetafile = true,
        ))
        val totalLength = response.body()!!.contentLength()
        // Reports the fraction read: 512 of 2048 bytes gives 0.25, published as a DownloadProgress
        // for the same file.
        val listener = { readLength: Long, inputLength: Long ->
            val percent = readLength.toFloat() / inputLength.toFloat()
            publishProgress(DownloadProgress(
                file = file,
                value = percent,
                isMetafile = true,
            ))
        }
        // atomically write to destination while reporting updates
        AtomicFileWriter.writeAtomically(
            source = atomicFileWriter.source,
            temporaryFile = atomicFileWriter.temporaryFile,
            destination = atomicFileWriter.destination,
            fileWriter = ProgressWriter(atomicFileWriter, listener, totalLength)
        )
        return atomicFileWriter.destination
    }

    override fun notifyProgress(progress: DownloadProgress) {
    }
}
