/*
 * Drives the reader on book 1003 through its bookmark panel. It checks, by the requests the shared
 * test server logs, that listing, adding, renaming and deleting each reach the server. The edit
 * and delete tests continue in the AlertDialog the reader opens, found through ShadowDialog. The
 * last test checks the reading-state upload on leaving and what ReaderPagingJobsTest.storedContent
 * reports afterwards.
 */
package com.talbeza.android.publus.epub

import apiserver.ApiServer
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.reading
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.shown
import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import device.Device
import org.robolectric.shadows.ShadowDialog
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The reader's bookmarks (kept on the server, per content) and the reading progress saved on leaving, on book 1003. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ReaderBookmarksJobsTest {
    /**
     * One ApiServer for the whole class, started through Device.startServer and stopped after the
     * last test.
     */
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun theBookmarkButtonShowsTheServersBookmarkList() {
        val device = reading("tap epub_viewer_bookmark_button", "wait 1000")
        assertTrue(server.requests.toString(), "GET /api/v1/me/contents/1003/bookmarks" in server.requests)
        assertTrue(device.shown(R.id.epub_viewer_bookmark))
    }

    /** The dialog on top: its text field, its buttons. */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun addingABookmarkPostsThePagePositionAndListsIt() {
        val device = reading("tap epub_viewer_bookmark_button", "wait 1000", "tap bookmark_add", "wait 2000")
        // The position travels as a URL-encoded query value, %3A being the colon.
        assertTrue(server.requests.any { it.startsWith("POST /api/v1/me/contents/1003/bookmarks?") && "position=spine-index%3A1" in it })
        // The new bookmark's listed name is expected to start with this prefix, so the match needs
        // no full name.
        assertTrue(device.texts().toString(), device.texts().any { it.startsWith("しおり") })
    }

    @Test
    fun editingABookmarkPutsItsNewName() {
        val device = reading("tap epub_viewer_bookmark_button", "wait 1000", "tap bookmark_add", "wait 2000", "tap edit_button", "wait 500")
        // Walks the dialog's view tree one level at a time, each level being the children of the
        // previous level's ViewGroups. ifEmpty returns null to end the sequence at the leaves, and
        // the first EditText found gets the new name.
        generateSequence(listOf(dialog().window!!.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<EditText>().first().setText("Chapter one")
        // The positive button confirms the rename, which must send a PUT. The wait lets the reply
        // reach the list.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        device.step("wait 1000")
        assertTrue(server.requests.any { it.startsWith("PUT /api/v1/me/contents/1003/bookmarks/") })
        assertTrue(device.texts().toString(), "Chapter one" in device.texts())
    }

    @Test
    fun deletingABookmarkDeletesItOnTheServer() {
        val device = reading("tap epub_viewer_bookmark_button", "wait 1000", "tap bookmark_add", "wait 2000", "tap delete_button", "wait 500")
        // Confirming the delete dialog is what sends the DELETE.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        device.step("wait 1000")
        assertTrue(server.requests.any { it.startsWith("DELETE /api/v1/me/contents/1003/bookmarks/") })
    }

    @Test
    fun leavingTheReaderSendsTheReadingState() {
        val device = reading()
        // Counted before leaving, so only requests sent afterwards are searched.
        val before = server.requests.size
        device.step("tap epub_viewer_back_button")
        device.step("wait 2000")
        // The back tap must have closed the reader before the requests are checked.
        assertFalse(device.top is EpubViewerActivity)
        assertTrue(server.requests.drop(before).toString(), "PATCH /api/v1/me/content/1003/reading_state" in server.requests.drop(before))
        // Left on page 1 of 2: not finished.
        assertTrue(ReaderPagingJobsTest.storedContent(), "\"reading_progress_status\":2" !in ReaderPagingJobsTest.storedContent())
    }
}
