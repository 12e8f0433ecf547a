/*
 * Produces a ContentBody for a content id, either from the local repository or by requesting a
 * license, checking the response and saving it. The returned Promise resolves with the stored or
 * saved body. Otherwise it is rejected with a repository error, a cancellation wrapped in
 * ApiResult, or a DownloadException describing an unreadable or mismatched response. cancel only
 * sets a flag that is read when the license response arrives.
 */
package app.download

import app.async.promise.Promise
import app.content.model.ContentBody
import app.content3.RealmContentRepository
import app.error.ApiResult
import app.error.DownloadException
import app.task.BaseTask
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.api.LicenseApiRepository
import sdk.util.SdkHelper
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class LicenseFetcher constructor(
    private val licenseRepository: LicenseApiRepository,
    private val contentBodyRepository: RealmContentRepository,
    private val deviceTime: SdkHelper) : BaseTask() {

    /**
     * Set by cancel and never reset, so once it is set, every later fetch on this instance that
     * needs a license is rejected.
     */
    private val cancelled: AtomicBoolean = AtomicBoolean(false)

    fun fetchContentBody(contentId: Long, contentType: ContentType,
                         contentFileFormats: List<ContentFileFormat>): Promise<ContentBody> {
        val result = Promise<ContentBody>()
        val contentBody : ContentBody?
        try {
            contentBody = contentBodyRepository.findBodyById(contentId)
        } catch (e: ApiResult) {
            result.reject(e)
            return result
        }
        // A stored body is reused unless it is unfinished and its download URL has expired.
        if (contentBody == null
                || contentBody.contentDownloadStatus != ContentDownloadStatus.FINISHED
                && contentBody.expirationDate < deviceTime.currentDate()) {
            licenseRepository.requestLicense(contentId, contentType, contentFileFormats)
                    .onSuccess { license ->
                        try {
                            // A CancellationException from the base task's check is wrapped in
                            // ApiResult before the promise is rejected.
                            throwIfCancelled()
                        } catch (e: CancellationException) {
                            result.reject(ApiResult(e))
                            return@onSuccess
                        }

                        // When the flag is set, no body is read and a wrapped
                        // CancellationException becomes the rejection error.
                        val error = if (cancelled.get()) {
                            ApiResult(CancellationException())
                        } else {
                            try {
                                // This first call only probes whether the license yields a body;
                                // if it throws, the error becomes a DownloadException carrying the
                                // original message.
                                license.contentBody()
                            } catch (e: Exception) {
                                result.reject(DownloadException(e.message))
                                return@onSuccess
                            }
                            when {
                                // The response must match both the requested id and the requested
                                // type. A mismatch becomes the rejection error, and nothing is
                                // saved.
                                license.contentBody().contentId != contentId ->
                                    DownloadException("The requested content Id is ${contentId}, but the response content Id is ${license.contentBody().contentId}")
                                license.contentBody().contentType != contentType ->
                                    DownloadException("The requested content type is ${contentType.name}, but the response content type is ${license.contentBody().contentType.name}")
                                else -> {
                                    var storedContentBody = license.contentBody()

                                    try {
                                        // If a body was already stored, mergeFileState combines it
                                        // with the new license body before saving.
                                        if (contentBody != null) storedContentBody = storedContentBody.mergeFileState(contentBody)
                                        // The promise resolves only after this save succeeds; an
                                        // ApiResult thrown here becomes the rejection error
                                        // instead.
                                        contentBodyRepository.saveBody(storedContentBody, true)
                                        result.resolve(storedContentBody)
                                        return@onSuccess
                                    } catch (e: ApiResult) {
                                        e
                                    }
                                }
                            }
                        }
                        result.reject(error)
                    }
                    .onFailure { t -> result.reject(t) }
        } else {
            // A reusable local body resolves at once, without contacting the license repository.
            result.resolve(contentBody)
        }
        return result
    }

    fun cancel() {
        cancelled.set(true)
    }
}
