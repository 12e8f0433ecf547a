/*
 * Describes one file of a content item by its size, order, UUID, relative path and download flag.
 */
package app.content.model

import java.util.UUID

data class ContentFile(val size: Int, val order: Int = 1, val uuid: String = UUID.randomUUID().toString(), val path: String, var downloaded: Boolean = false) {

    val isMetadataFile: Boolean
        get() {
            // Only the encrypted container, package and configuration paths count, so
            // OEBPS/book.opf.enc is metadata while OEBPS/book.opf is not.
            return path == "META-INF/container.xml" + ".enc" || path.endsWith(".opf" + ".enc") || path == "configuration_pack.json" + ".enc"
        }

    // Hashes in the order uuid, path, size, downloaded (1 or 0), order
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = result * 31 + path.hashCode()
        result = result * 31 + size
        result = result * 31 + if (downloaded) 1 else 0
        result = result * 31 + order
        return result
    }

    override fun toString(): String {
        return "File(uuid=$uuid, path=$path, size=$size, downloaded=$downloaded, order=$order)"
    }
}
