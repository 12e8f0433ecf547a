/*
 * Robolectric tests that pass one result of each kind to getAlertMessage and compare the text it
 * returns with the app's string resources, so rewording a string does not break them.
 */
package app.bookshelf.series

import android.content.res.Resources
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.DownloadException
import app.error.ExpiredResult
import app.error.NotFoundDownloadError
import app.error.SilentResult
import jp.omni7.sevennet_br.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Which alert text ViewerUtils.getAlertMessage picks for a result.
 */
@RunWith(RobolectricTestRunner::class)
class ViewerUtilsTest {
    /**
     * The same Resources object is passed to getAlertMessage, so the expected and actual strings
     * always come from one source.
     */
    private val resources: Resources = RuntimeEnvironment.getApplication().resources

    @Test
    fun maintenanceShowsTheServerMessage() {
        // When the maintenance result carries a message, that message is returned word for word
        // instead of a resource string.
        assertEquals("down until 5", ViewerUtils.getAlertMessage(ApiErrorResult("down until 5"), resources))
    }

    @Test
    fun maintenanceWithoutMessageShowsTheDefaultText() {
        assertEquals(resources.getString(R.string.alert_maintenance_message_default),
            ViewerUtils.getAlertMessage(ApiErrorResult(null), resources))
    }

    @Test
    fun expiredContentShowsTheExpiredText() {
        assertEquals(resources.getString(R.string.epub_viewer_alert_message_expired),
            ViewerUtils.getAlertMessage(ExpiredResult(null), resources))
    }

    @Test
    fun missingFileShowsTheForbiddenOrNotFoundText() {
        // Only the error's type matters to this check; its cause is a bare RuntimeException.
        assertEquals(resources.getString(R.string.epub_viewer_alert_message_forbidden_or_not_found),
            ViewerUtils.getAlertMessage(NotFoundDownloadError(RuntimeException()), resources))
    }

    @Test
    fun otherDownloadFailureShowsTheInvalidContentText() {
        // The message text given to the exception does not appear in the result; the generic
        // invalid-content text is returned.
        assertEquals(resources.getString(R.string.error_invalid_viewer_content),
            ViewerUtils.getAlertMessage(DownloadException("bad licence"), resources))
    }

    @Test
    fun authFailureShowsTheForceLogoutText() {
        assertEquals(resources.getString(R.string.error_alert_message_force_logout),
            ViewerUtils.getAlertMessage(ApiAuthResult(null), resources))
    }

    @Test
    fun silentResultShowsNothing() {
        // A null return is how the caller learns that no alert is to be shown.
        assertNull(ViewerUtils.getAlertMessage(SilentResult(null), resources))
    }
}
