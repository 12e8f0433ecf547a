package access

import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult

/**
 * Reading of a rental availability result.
 */
object Availability {
    /** Every result other than AVAILABLE blocks reading. */
    fun isBlocked(result: ContentAvailabilityResult): Boolean = result != ContentAvailabilityResult.AVAILABLE
}
