/*
 * End-to-end Robolectric tests: a Device drives the real app against a local ApiServer started
 * once for the class, with the looper paused so that time passes only through wait steps. Each
 * test logs in with the same opening steps, does its job with tap, type and wait steps, then
 * checks fragment state, on-screen texts, stored bodies or the requests the server recorded. The
 * server's shelf holds eight books, and tests that slow down file answers restore the delay in a
 * finally block.
 */
package com.talbeza.android.publus.bookshelf

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import app.bookshelf.series.AllContentsFragment
import app.bookshelf.series.BookshelfFragment
import app.bookshelf.series.SeriesBookshelfFragment
import app.bookshelf.series.SeriesBookshelfFragment2
import app.content.model.ContentBody
import app.content.model.ContentFile
import app.content.store.ContentStorage
import app.error.SessionInitializer
import app.velririo.ContentInsertTransaction
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.bookshelf.fragment.SeriesFragment
import device.Device
import io.realm.Realm
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import java.util.Date

/** The jobs on the bookshelf after login: sort, grid/list, search, series, editor, sync, download, thumbnails, rental expiry. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class BookshelfJobsTest {
    /**
     * The server lives for the whole class, so its request list grows across tests; checks on
     * requests look only at those sent after a count taken in the test.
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

    /**
     * The fixed waits let the start and the login round trip finish on the paused clock before the
     * test's own steps run, in order.
     */
    private fun loggedIn(vararg steps: String): Device = Device().start().apply {
        listOf("wait 1500", "open https://127.0.0.1/app?assertion_code=ok", "wait 2000", *steps).forEach { step(it) }
    }

    /**
     * Each lookup takes the first fragment of its type, so it throws NoSuchElementException when
     * that screen is not showing.
     */
    private val Device.bookshelf get() = (top as BookshelvesActivity).supportFragmentManager.fragments.filterIsInstance<BookshelfFragment>().first()
    private val Device.allContents get() = bookshelf.childFragmentManager.fragments.filterIsInstance<AllContentsFragment>().first()
    private val Device.seriesList get() = bookshelf.childFragmentManager.fragments.filterIsInstance<SeriesBookshelfFragment2>().first()
    /**
     * contents holds pairs whose first member is the book; null entries and null books are
     * skipped.
     */
    private fun Device.titles() = allContents.contents.mapNotNull { it?.first?.title }
    /**
     * Requests recorded after the first since entries, that is, those caused after the count was
     * taken.
     */
    private fun Device.sent(since: Int) = server.requests.drop(since)

    /** Harbour Lights 2 (1002) as a finished download leaves it in content.realm. */
    private fun downloaded1002() = ContentStorage.getContentDatabase(RuntimeEnvironment.getApplication()).saveBody(ContentBody(
        1002, "key", 1, "http://files/1002/", ContentDownloadStatus.FINISHED, ContentType.FULL,
        listOf(ContentFile(120, 1, "u1", "book.epub", true)), ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, "", Date()), true)

    @Test
    fun sortByTitleOrdersTheShelfByTitle() {
        // All eight books are listed; sorted() compares plain strings, so the shelf's by-title
        // order must agree with plain string order for these titles.
        val device = loggedIn("tap sort_radio_by_title", "wait 1000")
        assertEquals(8, device.titles().size)
        assertEquals(device.titles().sorted(), device.titles())
    }

    @Test
    fun layoutToggleSwitchesBetweenGridAndList() {
        val device = loggedIn()
        val list = device.allContents.view!!.findViewById<RecyclerView>(R.id.bookshelf_recyclerview)
        assertTrue(list.layoutManager is GridLayoutManager)
        device.step("tap view_type_toggle_button")
        // Both checks are needed because GridLayoutManager extends LinearLayoutManager.
        assertFalse(list.layoutManager is GridLayoutManager)
        assertTrue(list.layoutManager is LinearLayoutManager)
        // The texts are the failure message, so a failing run prints what was on screen.
        assertTrue(device.texts().toString(), "Harbour Lights 2" in device.texts())
    }

    @Test
    fun searchShowsOnlyMatchingBooksUntilItEnds() {
        // The keyword sky narrows both the book list and the series list; going back brings all
        // eight books back.
        val device = loggedIn("tap bookshelves_search_button", "type edit_query sky", "submit", "wait 1000")
        assertEquals(listOf("Sky Garden 1", "Sky Garden 2"), device.titles().sorted())
        assertEquals(listOf("Sky Garden"), device.seriesList.items.mapNotNull { it?.name })
        device.step("tap bookshelves_back_button")
        device.step("wait 1000")
        assertEquals(8, device.titles().size)
    }

    @Test
    fun hidingUndownloadedLeavesOnlyDownloadedBooks() {
        // commit writes the preference synchronously, before the app starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_pref_show_undownloaded), false).commit()
        downloaded1002()
        val device = loggedIn()
        // Only the body stored by downloaded1002 counts as downloaded, so one title of the eight
        // remains.
        assertEquals(listOf("Harbour Lights 2"), device.titles())
    }

    @Test
    fun tappingASeriesShowsItsBooks() {
        val device = loggedIn("tap Series", "wait 500", "tap view_type_toggle_button")
        // The series are expected in this fixed order, which is not alphabetical.
        assertEquals(listOf("Harbour Lights", "Sky Garden", "Field Notes"), device.seriesList.items.mapNotNull { it?.name })
        device.step("tap Harbour Lights")
        device.step("wait 1000")
        // single() requires exactly one series screen, holding exactly one book list.
        val series = (device.top as BookshelvesActivity).supportFragmentManager.fragments.filterIsInstance<SeriesFragment>().single()
        val books = series.childFragmentManager.fragments.filterIsInstance<SeriesBookshelfFragment>().single()
        assertEquals("Harbour Lights", device.texts().first())
        device.step("tap sort_radio_by_title")
        device.step("wait 1000")
        // In a series, by title means by order in the series.
        assertEquals(listOf("Harbour Lights 1", "Harbour Lights 2", "Harbour Lights 3"), books.contents.mapNotNull { it?.first?.title })
    }

    @Test
    fun selectedDownloadedBookIsDeleted() {
        downloaded1002()
        // In list view: edit mode, select 1002, then ask to delete; a confirmation dialog comes
        // first.
        val device = loggedIn("tap view_type_toggle_button", "tap bookshelves_edit_button", "tap Harbour Lights 2", "tap editor_delete_selection")
        assertTrue("Delete the downloaded data of the selected books?" in device.texts())
        // button1 is the dialog's positive button (android.R.id.button1).
        device.step("tap button1")
        device.step("wait 1000")
        assertTrue(device.texts().toString(), "Not downloaded" in device.texts())
        // Deleting removes the body from storage altogether, so reading it back gives null.
        assertNull(ContentStorage.getContentBody(RuntimeEnvironment.getApplication(), 1002))
    }

    @Test
    fun syncButtonSyncsTheShelfAgain() {
        val device = loggedIn()
        // Counted after login, so the sync during login is not taken for one started by the
        // button.
        val before = server.requests.size
        device.step("tap bookshelves_sync_button")
        device.step("wait 2000")
        // Any request for the contents list with a query string counts as a sync.
        assertTrue(device.sent(before).toString(), device.sent(before).any { it.startsWith("GET /api/v1/me/contents?") })
    }

    @Test
    fun syncRunsFromTheStartWithoutTheButton() {
        // Counted before the device starts, so the sync made during login is the one found.
        val before = server.requests.size
        val device = loggedIn()
        assertTrue(device.sent(before).toString(), device.sent(before).any { it.startsWith("GET /api/v1/me/contents?") })
    }

    @Test
    fun readingProgressIsUploadedOnSync() {
        val device = loggedIn()
        // Queues a reading state for 1002 in the Realm configured by SessionInitializer, as an
        // entry waiting for the next sync.
        Realm.getInstance(SessionInitializer.buildRealmConfiguration(RuntimeEnvironment.getApplication()))
            .use { it.executeTransaction(ContentInsertTransaction(1002L, "u-1002")) }
        val before = server.requests.size
        device.step("tap bookshelves_sync_button")
        device.step("wait 2000")
        // The queued entry goes out as a PATCH of that book's reading state.
        assertTrue(device.sent(before).toString(), "PATCH /api/v1/me/content/1002/reading_state" in device.sent(before))
    }

    @Test
    fun thumbnailsAreFetchedAndShown() {
        val device = loggedIn()
        // The first cell must already be laid out; the double-bang fails the test if its holder is
        // missing.
        val cell = device.allContents.view!!.findViewById<RecyclerView>(R.id.bookshelf_recyclerview).findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(cell.findViewById<ImageView>(R.id.booklist_grid_thumbnail).drawable is BitmapDrawable)
        // Both a bitmap in the first cell and a request for 1002's thumbnail are required.
        assertTrue(server.requests.toString(), "GET /thumbnails/c1002.png" in server.requests)
    }

    @Test
    fun downloadFromTheShelfAsksForTheLicenceWhichIsRefused() {
        val device = loggedIn("tap view_type_toggle_button")
        val before = server.requests.size
        // Tapping the badge of a book not downloaded starts a download, which first asks for its
        // full licence.
        device.step("tap booklist_list_reading_status_badge")
        device.step("wait 2000")
        assertTrue(device.sent(before).toString(), device.sent(before).any { it.startsWith("GET /api/v1/me/content/1002/license/full") })
        // Refused (422, which maps to no alert message on the bookshelf): no file is fetched and the book stays not downloaded.
        assertFalse(device.sent(before).any { it.startsWith("GET /files/") })
        assertTrue(device.texts().toString(), "Not downloaded" in device.texts())
    }

    /** A book with its licence already stored: a download starts at once; its file comes slowly. */
    private fun licensed(id: Long, delay: Long) {
        // The stored body points its base URL at the server's 1003 files whatever the id, and
        // carries a date one hour (3,600,000 ms) ahead; the delay set next holds back each file.
        ContentStorage.getContentDatabase(RuntimeEnvironment.getApplication()).saveBody(ContentBody(
            id, "key", 1, server.rootUrl() + "files/1003/", ContentDownloadStatus.UNDOWNLOADED, ContentType.FULL,
            listOf(ContentFile(120, 1, "u1", "book.epub", false)), ContentFileFormat.EPUB, "", Date(System.currentTimeMillis() + 3600000)), true)
        server.fileDelayMillis = delay
    }

    @Test
    fun runningDownloadIsCancelledByTappingItsBadge() {
        // A 4 s file delay leaves time to see 0% and tap the badge again before the file arrives.
        licensed(1002, 4000)
        try {
            val device = loggedIn("tap view_type_toggle_button", "tap booklist_list_reading_status_badge", "wait 1000")
            assertTrue(device.texts().toString(), "Downloading 0%" in device.texts())
            device.step("tap booklist_list_reading_status_badge")
            device.step("wait 1000")
            assertTrue(device.texts().toString(), "Not downloaded" in device.texts())
            // The shelf's own entry for the first row is back to UNDOWNLOADED, not only its label.
            assertEquals(ContentDownloadStatus.UNDOWNLOADED, device.allContents.contents[0]?.second?.contentDownloadStatus)
            device.step("wait 12000") // past the file's delay: the cancelled file task stored nothing
            // The check requires only that the status is not FINISHED, so a missing body passes
            // too.
            assertTrue(ContentStorage.getContentBody(RuntimeEnvironment.getApplication(), 1002)?.contentDownloadStatus != ContentDownloadStatus.FINISHED)
        } finally {
            // Reset even when an assertion fails, since the server outlives this test.
            server.fileDelayMillis = 0
        }
    }

    @Test
    fun downloadGoesOnWhileTheSettingsScreenIsOpenAndFinishes() {
        licensed(3002, 4000)
        try {
            // Sorted by title, the badge tapped is 3002's, which the FINISHED check below relies
            // on; the settings screen is then opened and left while the download runs.
            val device = loggedIn("tap view_type_toggle_button", "tap sort_radio_by_title", "wait 1000", "tap booklist_list_reading_status_badge", "wait 500",
                "tap bookshelves_setting_button", "wait 500", "back", "wait 500")
            assertTrue(device.texts().toString(), "Downloading 0%" in device.texts())
            device.step("wait 12000") // at least 4.8 s on the clock
            // Unread replaces the download label once the file is stored.
            assertTrue(device.texts().toString(), "Unread" in device.texts())
            assertEquals(ContentDownloadStatus.FINISHED, ContentStorage.getContentBody(RuntimeEnvironment.getApplication(), 3002)!!.contentDownloadStatus)
        } finally {
            server.fileDelayMillis = 0
        }
    }

    @Test
    fun expiredRentalLeavesTheShelf() {
        val device = loggedIn()
        // Of the two Field Notes books, only Summer is expected on the shelf after the login sync.
        assertTrue("Field Notes: Summer" in device.titles())
        assertFalse("Field Notes: Spring" in device.titles())
    }
}
