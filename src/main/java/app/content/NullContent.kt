/*
 * NullContent is a BookshelfItem that holds no data: every nullable property returns null, id
 * returns 0, and hasSample() returns false.
 */
package app.content

import com.talbeza.android.ebook.common.ContentFormat
import java.util.Date

class NullContent() : BookshelfItem {
    override fun hasSample(): Boolean = false

    override val thumbnailUpdatedAt: Date?
        get() = null
    override val thumbnailUrl: String?
        get() = null
    override val creator: String?
        get() = null
    override val format: ContentFormat?
        get() = null
    override val id: Long
        get() = 0
    override val title: String?
        get() = null

    /**
     * Since id is always 0, this gives 0.hashCode() = 0, then 31 * 0 = 0, so every instance hashes
     * to 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result
        return result
    }

    /**
     * Any two NullContent instances are equal, which matches the constant hash above.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullContent) return false

        return true
    }

    /**
     * Returns the same fixed text for every instance, whatever the property getters return.
     */
    override fun toString(): String {
        return "RecommendedContent(id=0, title=null, titleKana=null, creator=null, creator_kana=null, version=0, dateOfPublication=null, thumbnailUrl=null, thumbnailUpdatedAt=null, orderInSeries=0, nextContentId=null, format=null, hasSample=false, prevContentId=null)"
    }
}
