/*
 * Immutable snapshot of one file's download progress value, flagged when that file is a metafile.
 */
package app.content.store

import app.content.model.ContentFile

@Suppress("UNUSED")
data class DownloadProgress(val file: ContentFile, val `value`: Float, val isMetafile: Boolean) {

    override fun toString(): String =
        "Progress(file=$file, value=$value, isMetafile=$isMetafile)"
}
