/*
 * Decides how the EPUB viewer gets its content when invoked. With no content item, it shows
 * progress and fetches the body through a new license repository. Otherwise it joins a running
 * download from Diagnostics, starts one if the body is unfinished, or opens a finished body once.
 */
package app.epub.viewer

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.epub.EpubViewerActivity
import app.content.Content
import app.content.store.ContentStorage
import app.error.StartupCallback
import app.rental.expiry.Diagnostics

class ContentFetchAction(
    private val epubViewer: EpubViewerActivity,
    private val content: Content,
    private val contentType: ContentType
) : () -> Unit, java.io.Serializable {

    override fun invoke() {
        epubViewer.let { activity ->
            val contentBody = activity.contentItem
            if (contentBody == null) {
                activity.showProgress(true)
                val contentId = content.id
                activity.fetchTask =
                        ContentStorage.createLicenseRepository(epubViewer)
                val loadContentPromise = activity.fetchTask!!.fetchContentBody(
                    contentId,
                    contentType,
                    ContentFileFormat.values().toList()
                )
                loadContentPromise.a(StartupCallback(activity, 1))
                loadContentPromise.b(ActivityResultConsumer(activity, 0))
                loadContentPromise.c(ContentBodyErrorCallback(activity, 1))
            } else {
                // Looking up an existing promise first keeps a second fetch from starting for the
                // same content id.
                val fetchTask = Diagnostics.find(content.id)?.promise
                if (fetchTask == null) {
                    if (contentBody.contentDownloadStatus != ContentDownloadStatus.FINISHED) {
                        activity.observeDownload(
                            contentBody,
                            Diagnostics.startFetch(
                                epubViewer,
                                contentBody
                            )
                        )
                    } else {
                        // openContentBody runs only while contentSource is null, so invoking this
                        // again after that does nothing for a finished body.
                        if (activity.contentSource == null) {
                            activity.openContentBody(contentBody)
                        }
                    }
                } else {
                    activity.observeDownload(contentBody, fetchTask)
                }
            }

        }
    }

}
