/*
 * Sorts files in ascending order, e.g. order 1 before 2; ties compare as equal.
 */
package app.download

import app.content.model.ContentFile

/**
 * Orders content files by their one-based order, which is the server's list order.
 */
class FileOrder : Comparator<ContentFile> {
    override fun compare(a: ContentFile, b: ContentFile): Int = a.order.compareTo(b.order)
}
