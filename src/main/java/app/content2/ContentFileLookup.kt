/*
 * Maps a requested path to an entry of the directory's content body and to that entry's file on
 * disk, and checks whether the entry is downloaded and the file is readable.
 */
package app.content2

import app.content.model.ContentFile
import app.content.store.ContentDirectory
import java.io.File

// <editor-fold desc="file resolution">
interface ContentFileLookup
{
    val directory : ContentDirectory

    object ContentFileHelpers {
        fun findEntry(lookup: ContentFileLookup, path:String) : ContentFile? {
            val files = lookup.directory.contentBody.files

            // Walks the list from the end, so when several entries match, the last one wins. One
            // leading slash is dropped from both sides and .enc from the entry, so /OEBPS/a.xhtml
            // matches OEBPS/a.xhtml.enc.
            files.listIterator(files.size).run {
                while (hasPrevious()) {
                    val previous = previous()
                    val p1 = if (path.startsWith("/"))
                        path.removePrefix("/")
                    else
                        path
                    var p2 = previous.path.removeSuffix(".enc")
                    p2 = if (p2.startsWith("/"))
                        p2.removePrefix("/")
                    else
                        p2

                    if (p1 == p2)
                        return previous
                }

                return null
            }
        }

        fun toFile(lookup: ContentFileLookup, contentFile:ContentFile?) : File? = contentFile?.let { lookup.directory.resolveFile(it.path) }

        fun isDownloaded(lookup: ContentFileLookup, contentFile:ContentFile?) : Boolean = contentFile?.downloaded == true

        fun isReadable(lookup: ContentFileLookup, file:File?) : Boolean = file != null && file.exists() && file.isFile && file.canRead()
    }
}
// </editor-fold>
