/*
 * Downloads each file of a content body that is not yet downloaded into storage under rootDir,
 * reporting progress and saving the body after every file. runTask fetches the metadata files
 * first. It then keeps taking the first undownloaded entry from the files queue. Once the
 * configuration pack arrives, reorderFiles rearranges and trims that queue on another thread,
 * under the same lock on this task. Pausing and a plain cancel both stop the loop, but only a
 * plain cancel clears the downloaded flags and deletes stored content. A recorded failure starts a
 * ResetStatusTask after execution.
 */
package app.download

import android.os.AsyncTask
import app.async.task.DeferredAsyncTask
import app.content.model.ContentBody
import app.content.model.ContentFile
import app.content.repository.ContentBodyRepository
import app.content.store.AesDecryptor
import app.content.store.ContentDirectory
import app.content.store.ContentStorage
import app.content.store.DownloadProgress
import app.error.AvailableStorageDownloadError
import app.error.ForbiddenDownloadError
import app.error.InsufficientStorageDownloadError
import app.error.NotFoundDownloadError
import app.storage.AtomicFileWriter
import app.storage.SourceWriter
import com.talbeza.android.ebook.content.ContentDownloadStatus
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

open class ContentDownloadTask(
    val contentBodyRepository: ContentBodyRepository,
    var contentBody: ContentBody,
    var httpClient: OkHttpClient,
    val rootDir: File
) : DeferredAsyncTask<Void?, DownloadProgress, ContentBody>() {

    /**
     * Download queue of the non-metadata files, built on first use. reorderFiles reorders or trims
     * it, so reads and edits happen inside synchronized(this).
     */
    val files: MutableList<ContentFile> by lazy {
        contentBody.files
            .filter { !it.isMetadataFile }
            .sortedWith(FileOrder())
            .toMutableList()
    }

    /**
     * Non-2xx responses other than 403 and 404 arrive as this base type. Since it is an
     * IOException, downloadFile maps it by its message like any other I/O failure.
     */
    open class DownloadException(message: String) : IOException(message)
    class ForbiddenException(message: String) : DownloadException(message)
    class NotFoundException(message: String) : DownloadException(message)

    /**
     * Callbacks keyed by file path. notifyProgress runs the one for a file and removes it when
     * that file's progress is published, so each runs at most once.
     */
    val pendingCallbacks = LinkedHashMap<String, () -> Unit>()
    /** The file the reader waits for; later waited-for files queue right behind it. */
    var priorityPath = ""
    var errorMessage = ""
    /**
     * Volatile because pause is called from a thread other than runTask's, and both runTask and
     * onCancelled must see the flag that was set before cancel.
     */
    @Volatile
    private var paused = false

    /** Stops after the file in progress; downloaded files stay, so the next start goes on from there. */
    fun pause() {
        paused = true
        cancel(false)
    }

    override fun runTask(vararg params: Void?): ContentBody {
        if (contentBody.files.any { !it.downloaded }) {
            contentBody.contentDownloadStatus = ContentDownloadStatus.DOWNLOADING
            contentBodyRepository.saveBody(contentBody, false)
            val totalFiles = contentBody.files.size
            val metadataFiles = contentBody.files.filter { !it.downloaded && it.isMetadataFile }
            metadataFiles.forEachIndexed { index, file ->
                if (!isCancelled) {
                    if (!file.downloaded) {
                        downloadFile(file)
                    }
                    // The fraction counts the files before this one: with 10 files, the second
                    // metadata file (index 1) reports 0.1.
                    notifyProgress(DownloadProgress(file, index.toFloat() / totalFiles, true))
                }
            }
            // Counted after the metadata pass, so with 10 files and 2 metadata files just fetched,
            // the first queued file reports 2/10 = 0.2.
            var downloadedCount = contentBody.files.filter { it.downloaded }.size
            while (!isCancelled) {
                // Taken under the task lock because reorderFiles may be moving or removing queue
                // entries at the same time. Files it drops are not fetched, and the loop ends once
                // no queued file is undownloaded.
                val nextFile = synchronized(this) {
                    files.find { !it.downloaded }
                } ?: break
                downloadFile(nextFile)
                notifyProgress(DownloadProgress(nextFile, downloadedCount.toFloat() / totalFiles, false))
                downloadedCount++
            }
        }
        if (isCancelled) {
            // Pausing keeps the downloaded flags so a later run can resume; a plain cancel clears
            // them before the body is saved.
            if (!paused) resetAllFiles(contentBody)
        } else {
            contentBody.contentDownloadStatus = ContentDownloadStatus.FINISHED
        }
        contentBodyRepository.saveBody(contentBody, false)
        return contentBody
    }

    final override fun onPostExecute(result: ContentBody?) {
        super.onPostExecute(result)
        // failure comes from DeferredAsyncTask. ResetStatusTask then marks the body UNDOWNLOADED
        // unless the failure is a CancellationException.
        if (failure != null) {
            ResetStatusTask(this).execute()
        }
    }

    final override fun onCancelled(result: ContentBody?) {
        onCancelled()
    }

    /**
     * Clears every downloaded flag, then deletes the stored content off the main thread; a paused
     * download keeps both.
     */
    final override fun onCancelled() {
        if (paused) return
        resetAllFiles(contentBody)
        contentBodyRepository.saveBody(contentBody, false)
        object : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit?) {
                ContentStorage.withFileSystem(contentBodyRepository, rootDir) {
                    it.deleteById(contentBody.contentId)
                }
            }
        }.execute()
    }

    fun downloadFile(file: ContentFile) {
        try {
            val fileUrl = contentBody.getFileUrl(file)
            val request = Request.Builder().url(fileUrl).build()
            val response = httpClient.newCall(request).execute()
            val savedFile = response.use { saveResponse(it, file.path, file) }
            reorderFiles(savedFile)
            markFileDownloaded(contentBody, file)
            contentBodyRepository.saveBody(contentBody, false)
        } catch (exception: ForbiddenException) {
            throw ForbiddenDownloadError(exception)
        } catch (exception: NotFoundException) {
            throw NotFoundDownloadError(exception)
        } catch (exception: IOException) {
            val message = exception.message
            // Running out of space is told apart from other I/O failures only by this text in the
            // exception message.
            if (message != null && message.contains("No space left on device")) {
                throw InsufficientStorageDownloadError(exception)
            }
            throw AvailableStorageDownloadError(exception)
        }
    }

    open fun notifyProgress(progress: DownloadProgress) {
        pendingCallbacks.remove(progress.file.path)?.invoke()
        publishProgress(progress)
    }

    @Throws(ForbiddenException::class, NotFoundException::class, DownloadException::class, IOException::class)
    open fun saveResponse(response: Response, localPath: String, file: ContentFile): File {
        // A non-2xx status is thrown before anything is written, so no file is created for it.
        val exception = checkResponse(response)
        if (exception != null) {
            throw exception
        }
        val contentDir = ContentDirectory(rootDir, contentBody)
        val source = response.body()!!.source()
        val targetFile = contentDir.resolveFile(localPath)
        // The body is streamed through a sibling .temp file handed to AtomicFileWriter with the
        // target, e.g. a/0.jpeg.enc is written through a/0.jpeg.enc.temp.
        val tempFile = File(targetFile.absolutePath + ".temp")
        AtomicFileWriter.writeAtomically(source, tempFile, targetFile, SourceWriter)
        return targetFile
    }

    // Moves the first page of each content listed in the configuration pack to the front
    // of the queue and drops the remaining queued files.
    open fun reorderFiles(file: File) {
        if (!file.exists() || !file.path.contains("configuration_pack.json")) return
        object : AsyncTask<Unit, Unit, Unit>() {
            override fun doInBackground(vararg params: Unit?) {
                // A pack that can't be decrypted or read, or lacks its contents, leaves the queue
                // as it is.
                try {
                    val encryptedContent = file.readBytes()
                    val decryptor = AesDecryptor(contentBody.contentKey.toByteArray())
                    val decryptedContent = decryptor.decrypt(encryptedContent)
                    val jsonContent = ByteArrayInputStream(decryptedContent).bufferedReader().use { it.readText() }
                    // Same lock as runTask's queue lookup, so the download loop never sees the
                    // queue half-edited.
                    synchronized(this@ContentDownloadTask) {
                        val contentsArray = JSONObject(jsonContent).getJSONObject("configuration")
                            ?.getJSONArray("contents")
                        if (contentsArray != null && contentsArray.length() > 0) {
                            var priorityIndex = 0
                            var movedCount = 0
                            for (i in 0..contentsArray.length() - 1) {
                                val contentEntry = contentsArray.getJSONObject(priorityIndex++)
                                val firstPagePath = try {
                                    // An entry without a file key yields an empty path, which is
                                    // then looked up like any other path.
                                    contentEntry.getString("file") + "/0.jpeg.enc"
                                } catch (e: JSONException) {
                                    ""
                                }
                                val targetFile = files.find { it.path == firstPagePath }
                                if (targetFile != null) {
                                    // A file already at the next front slot stays where it is.
                                    // Either way it claims that slot, so the matched first pages
                                    // end up at the head of the queue in configuration order.
                                    if (files.indexOf(targetFile) > movedCount) {
                                        files.remove(targetFile)
                                        files.add(movedCount, targetFile)
                                    }
                                    movedCount++
                                }
                            }
                            // Every queue entry from movedCount on is removed; with two matched
                            // first pages, the queue shrinks to those two.
                            for (i in files.size - 1 downTo movedCount) {
                                files.removeAt(i)
                            }
                        }
                    }
                } catch (e: GeneralSecurityException) {
                } catch (e: JSONException) {
                }
            }
        }.execute()
    }

    companion object {
        @JvmStatic
        fun resetAllFiles(contentBody: ContentBody) {
            contentBody.contentDownloadStatus = ContentDownloadStatus.UNDOWNLOADED
            contentBody.files.forEach { file -> file.downloaded = false }
        }

        @JvmStatic
        fun markFileDownloaded(contentBody: ContentBody, file: ContentFile) {
            // The lookup uses equals, so an equal but distinct instance from the caller is flagged
            // along with the body's own. If nothing matches, neither is flagged.
            val bodyFile = contentBody.files.find { it == file }
            if (bodyFile != null) {
                bodyFile.downloaded = true
                if (bodyFile !== file) {
                    file.downloaded = true
                }
            }
        }

        @JvmStatic
        fun checkResponse(response: Response): DownloadException? {
            val code = response.code()
            // E.g. 204 passes, 403 and 404 get their own types, and 500 or any 3xx yields the base
            // DownloadException with the status message.
            if (code in 200..299) {
                return null
            } else if (code == 403) {
                return ForbiddenException(response.message())
            } else if (code == 404) {
                return NotFoundException(response.message())
            } else {
                return DownloadException(response.message())
            }
        }
    }
}
