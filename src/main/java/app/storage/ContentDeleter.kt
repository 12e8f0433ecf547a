/*
 * Deletes one content's data by recursively removing root/contents/<id>. A missing directory is
 * left alone.
 */
package app.storage

import com.talbeza.android.ebook.common.ContentType
import java.io.File

internal class ContentDeleter(private val root: File) {

    /**
     * 指定されたコンテントのデータを削除する
     * @param contentId ContentのID
     */
    fun deleteContent(contentId: Long) {
        // The subject is the constant FULL, so this always picks "contents" and never the sample
        // directory.
        val subDirectory = when (ContentType.FULL) {
            ContentType.FULL -> "contents"
            ContentType.SAMPLE -> "contents-sample"
        }

        val contentRoot = File(root, subDirectory)
        File(contentRoot, "$contentId").apply {
            if (exists()) {
                deleteRecursively()
            }
        }
    }
}
