/*
 * Content holds one book's data, with each constructor property bound to a snake_case JSON key
 * through Moshi's Json annotation, imported here as JsonName. It may carry a nested Series and
 * implements BookshelfItem by overriding id, title, creator, thumbnailUrl, thumbnailUpdatedAt and
 * format. Reading progress, last opened position, last read time and cheerTimes are var, so they
 * can change after the object is built.
 */
package app.content

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import java.util.Date
import com.squareup.moshi.Json as JsonName

/**
 * Equality and hashing come from the data class and use every constructor property, including the
 * var ones, so changing one of those changes the object's hash.
 */
data class Content(
    @JsonName(name = "id") override val id: Long,
    val series: Series?,
    @JsonName(name = "title") override val title: String,
    @JsonName(name = "title_kana") val titleKana: String,
    @JsonName(name = "creator") override val creator: String?,
    @JsonName(name = "creator_kana") val creator_kana: String,
    @JsonName(name = "version") val version: Int,
    @JsonName(name = "date_of_publication") val dateOfPublication: Date?,
    @JsonName(name = "thumbnail_url") override val thumbnailUrl: String?,
    @JsonName(name = "thumbnail_updated_at") override val thumbnailUpdatedAt: Date?,
    @JsonName(name = "order_in_series") val orderInSeries: Int,
    @JsonName(name = "next_content_id") val nextContentId: Long?,
    @JsonName(name = "prev_content_id") val prevContentId: Long?,
    @JsonName(name = "format") override val format: ContentFormat?,
    @JsonName(name = "reading_progress_status") var readingProgressStatus: ReadingProgressStatus?,
    @JsonName(name = "last_opened_position") var lastOpenedPosition: String?,
    // 最終閲覧日時
    @JsonName(name = "last_read_at") var lastReadAt: Date?,
    @JsonName(name = "bought_at") val boughtAt: Date?,
    @JsonName(name = "expiration_date") val expirationDate: Date?,
    @JsonName(name = "has_expired") val hasExpired: Boolean,
    @JsonName(name = "advertisement") val advertisement: String?,
    @JsonName(name = "cheer_times") var cheerTimes: Int,
    @JsonName(name = "scroll_direction") val scrollDirection: Int?,
    @JsonName(name = "clippable") val clippable: Boolean?,
) : BookshelfItem {
    // Declared in the body rather than the constructor, so it is true for every instance and is
    // left out of equals, hashCode, toString and copy.
    val hasSample = true

    // Returns the property of the same name; Kotlin allows this because one is a property and the
    // other is a function.
    override fun hasSample(): Boolean = hasSample

}
