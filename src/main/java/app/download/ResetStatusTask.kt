/*
 * Runs in the background after a download task records a failure, marking its content body
 * UNDOWNLOADED and saving it.
 */
package app.download

import android.os.AsyncTask
import com.talbeza.android.ebook.content.ContentDownloadStatus
import java.util.concurrent.CancellationException

internal class ResetStatusTask(
    private val downloadTask: ContentDownloadTask
) : AsyncTask<Unit, Unit, Unit>() {

    override fun doInBackground(vararg params: Unit?) {
        val failure = downloadTask.failure
        // A CancellationException failure leaves the status untouched.
        if (failure !is CancellationException) {
            downloadTask.contentBodyRepository.run {
                val contentBody = downloadTask.contentBody
                // Only the status changes; the files' downloaded flags stay as they are.
                contentBody.contentDownloadStatus = ContentDownloadStatus.UNDOWNLOADED
                saveBody(contentBody, false)
            }
        }
    }
}
