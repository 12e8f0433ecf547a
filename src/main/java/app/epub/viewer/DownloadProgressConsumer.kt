/*
 * Reacts to download progress for one ContentBody by opening it in the viewer. Only the
 * non-metafile event that flips the activity's isLoadPending flag from false to true opens the
 * content. Every other event is only logged.
 */
package app.epub.viewer

import org.jdeferred.ProgressCallback
import app.content.model.ContentBody
import app.content.store.DownloadProgress
import app.log.LogUtils
import com.talbeza.android.publus.epub.EpubViewerActivity

internal class DownloadProgressConsumer(
    private val activity: EpubViewerActivity,
    private val contentBody: ContentBody
) : ProgressCallback<Any?> {
    override fun onProgress(t: Any?) {
        val progress = t as DownloadProgress
        // Progress that arrives while contentItem is null is dropped without logging.
        if (activity.contentItem != null) {
            // Because of the short-circuit, metafile progress never calls compareAndSet and so
            // never takes the flag. Among the other events, only the one that wins the swap from
            // false to true opens the content.
            if (progress.isMetafile || ! activity.isLoadPending.compareAndSet(false, true)) {
                LogUtils.logDebug(
                    ("Downloaded: " + progress.value + " * 100 % " + contentBody.contentKey)
                )
            } else {
                try {
                    activity.openContentBody(contentBody)
                } catch (e: Exception) {
                    // Logs the underlying cause when there is one, else the exception itself, then
                    // shows the invalid-content error instead of failing.
                    LogUtils.logWarnWithError("エラー " + (e.cause ?: e), e)
                    activity.showInvalidContentError()
                }
            }
        }
    }
}
