/*
 * Maps a ContentAvailabilityResult to the viewer's two questions: whether to block the content,
 * and which alert string explains why.
 */
package access

import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import jp.omni7.sevennet_br.R

/**
 * Reading of a content availability check for the viewer: whether the content may not be opened,
 * and the message that says why.
 */
object Availability {

    /**
     * A null result counts as not blocked, so a missing check leaves the content open.
     */
    @JvmStatic
    fun isBlocked(result: ContentAvailabilityResult?): Boolean =
        result != null && result != ContentAvailabilityResult.AVAILABLE

    @JvmStatic
    fun messageResId(result: ContentAvailabilityResult): Int = when (result) {
        // Three time-related failures get their own messages; every other result, AVAILABLE
        // included, gets the expired message.
        ContentAvailabilityResult.INVALID_DEVICE_TIME_GAP -> R.string.epub_viewer_alert_message_device_time_gap
        ContentAvailabilityResult.INVALID_OFFLINE_TIME -> R.string.epub_viewer_alert_message_offline_time
        ContentAvailabilityResult.INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME -> R.string.epub_viewer_alert_message_invalid_current_time
        else -> R.string.epub_viewer_alert_message_expired
    }
}
