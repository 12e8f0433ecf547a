/*
 * Declares one asynchronous licence request for each content.
 */
package repository

import app.error.ApiResult
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.api.License
import jdeferred.Promise

/**
 * Source of content licences: a licence carries the key and file list that open one content.
 */
interface ContentDecrypter {

    /**
     * The promise resolves with the License or fails with an ApiResult; it reports no progress,
     * hence Unit as its progress type.
     */
    fun requestLicense(
        contentId: Long,
        contentType: ContentType,
        contentFileFormats: List<ContentFileFormat>
    ): Promise<License, ApiResult, Unit>
}
