/*
 * Describes a decrypted content license and turns it into a ContentBody for the content model.
 * Entries in the API's file list are numbered by position into ContentFile values, and the body is
 * built on first request and then cached on this instance.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import app.content.model.ContentBody
import app.content.model.ContentFile
import com.squareup.moshi.Json
import java.util.Date

data class License(

    @field:Json(name = "content_id") val contentId: Long,
    @field:Json(name = "content_key") val contentKey: String,
    @field:Json(name = "version") val version: Int,
    @field:Json(name = "url_prefix") val urlPrefix: String,
    @field:Json(name = "content_type") val contentType: ContentType,
    @field:Json(name = "files") val files: List<LicenseFile>,
    @field:Json(name = "content_file_format") val contentFileFormat: ContentFileFormat,
    @field:Json(name = "signed_url_params") val signedUrlParams: String,
    @field:Json(name = "expiration_date") val expirationDate: Date

) {
    // contentBodyをキャッシュする
    private var contentBody: ContentBody? = null

    /**
     * The cache is not a constructor property, so data-class equals, hashCode and copy ignore it,
     * and a copy starts with an empty cache.
     */
    fun contentBody(): ContentBody {
        if (contentBody == null) {
            // Each new body starts as UNDOWNLOADED, whatever is stored locally.
            contentBody = ContentBody(
                contentId,
                contentKey,
                version,
                urlPrefix,
                ContentDownloadStatus.UNDOWNLOADED,
                contentType,
                files(),
                contentFileFormat,
                signedUrlParams,
                expirationDate
            )
        }
        return contentBody as ContentBody
    }

    // APIに含まれないプロパティ(priority/isBase)は、ここで補完する
    fun files(): List<ContentFile> {
        // Order is 1-based by position, so the second entry gets order 2. Here files means the
        // property, not this function.
        return files.mapIndexed { i, licenseFile ->
            ContentFile(size = licenseFile.size, order = i + 1, path = licenseFile.path)
        }.toList()
    }

    data class LicenseFile(
        @field:Json(name = "path") val path: String,
        @field:Json(name = "size") val size: Int
    )
}
