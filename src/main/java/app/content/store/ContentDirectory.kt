/*
 * Maps a content body to its storage folder, laid out as type folder, content id and version below
 * a root, and resolves files inside it.
 */
package app.content.store

import app.content.model.ContentBody
import com.talbeza.android.ebook.common.ContentType
import java.io.File

class ContentDirectory internal constructor(private var root: File, val contentBody: ContentBody) {
    /**
     * Rebuilt on every read. For example, a FULL body with id 42 and version 3 under root /data
     * gives /data/contents/42/3.
     */
    val directoryPath
        get() = File(root, listOf<Any>(
                    ContentDirectoryNames.getDirectoryName(contentBody.contentType),
                    contentBody.contentId,
                    contentBody.version)
                .joinToString(separator = File.separator)
        ).absolutePath

    fun resolveFile(path: String) = File(directoryPath, path)

    internal object ContentDirectoryNames {
        // FULL and SAMPLE contents live in separate sibling folders, so samples can be wiped
        // without touching full contents.
        internal fun getDirectoryName(contentType: ContentType) = when(contentType) {
            ContentType.FULL -> "contents"
            ContentType.SAMPLE -> "contents-sample"
        }
    }
}
