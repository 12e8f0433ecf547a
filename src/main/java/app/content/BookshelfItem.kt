/*
 * What a shelf row reads from an item: an id and a sample flag that are always present, and
 * display fields that may each be null.
 */
package app.content

import com.talbeza.android.ebook.common.ContentFormat
import java.util.Date

/**
 * An entry of a bookshelf list: a Content or the NullContent placeholder.
 */
interface BookshelfItem {
    val id: Long
    val title: String?
    val creator: String?
    val thumbnailUrl: String?
    val thumbnailUpdatedAt: Date?
    val format: ContentFormat?

    fun hasSample(): Boolean
}
