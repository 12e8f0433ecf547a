/*
 * Holds one content item's identity, version, download status, file list and the URL prefix plus
 * signed query used to fetch its files. mergeFileState carries download state from another
 * instance onto this one, and getFileUrl builds each file's fetch URL.
 */
package app.content.model

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import java.io.File
import java.net.URL
import java.util.Date

data class ContentBody(val contentId: Long, val contentKey: String, val version: Int, val urlPrefix: String, var contentDownloadStatus: ContentDownloadStatus, val contentType: ContentType, val files: List<ContentFile>, val contentFileFormat: ContentFileFormat, val signedUrlParams: String, val expirationDate: Date) {

    /**
     * Files are matched by path, and the first source match wins if paths repeat. Files with no
     * match keep their own flag, while the status is always taken from the source.
     */
    fun mergeFileState(sourceContentBody: ContentBody): ContentBody {
        val files = ArrayList<ContentFile>(this.files.size)
        for (contentFile in this.files) {
            // Take the download state from the source file with the same path, if any
            val sourceFile = sourceContentBody.files.find { it.path == contentFile.path }
            files.add(if (sourceFile != null) contentFile.copy(downloaded = sourceFile.downloaded) else contentFile)
        }
        return copy(contentDownloadStatus = sourceContentBody.contentDownloadStatus, files = files)
    }

    fun getFileUrl(contentFile: ContentFile): URL {
        val url = URL(urlPrefix)
        val path = File(url.getPath(), contentFile.path).getPath()
        return if (signedUrlParams.isNotEmpty()) URL(url, "$path?$signedUrlParams") else URL(url, path)
    }
}
