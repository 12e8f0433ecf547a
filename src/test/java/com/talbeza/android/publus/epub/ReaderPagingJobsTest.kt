/*
 * Drives the reader for book 1003 through Device step scripts against an API server started once
 * for the class, then checks the page label, the end-of-book text, the activity on top, the
 * server's stored record and the local Realm cache. Each test builds its own Device through
 * paging, which steps past the tutorial before the test's own steps run. Device.forget after each
 * test deletes cookies and databases, so every test starts as a fresh install. With the paused
 * looper, time passes only as Device steps advance it.
 */
package com.talbeza.android.publus.epub

import android.widget.TextView
import apiserver.ApiServer
import app.content.store.ContentStorage
import app.content3.RealmContentCache2
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.reading
import device.Device
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.net.URL

/** Turning the pages of book 1003 (two pages), its end, leaving the reader and what leaving keeps. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ReaderPagingJobsTest {
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /** Reading, the first-time tutorial stepped through. */
        private fun paging(vararg steps: String): Device =
                reading("tap showcase_button", "tap showcase_button", "tap showcase_button", *steps)

        /**
         * Reads the current-page label of the top activity; it throws if no activity is on top or
         * the view is not in its layout.
         */
        private fun Device.page() = top!!.findViewById<TextView>(R.id.epub_viewer_current_page).text.toString()

        /** Book 1003 as the server's library holds it now. */
        fun storedContent() = URL("${System.getProperty("server_url")}api/v1/me/contents/target?content_id[]=1003").readText()
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun theRightZoneTurnsToTheNextPageAndTheLeftZoneBack() {
        // At 0.9 across, the tap lands in the viewer's right zone; the 1000 ms wait lets the turn
        // from page 1 to 2 finish before the label is read.
        val device = paging("tap epub_engine_viewer 0.9 0.5", "wait 1000")
        assertEquals("2", device.page())
        // At 0.1 across, the tap lands in the left zone and turns back to page 1.
        device.step("tap epub_engine_viewer 0.1 0.5")
        device.step("wait 1000")
        assertEquals("1", device.page())
    }

    @Test
    fun aLeftSwipeTurnsToTheNextPage() {
        val device = paging("swipe epub_engine_viewer left", "wait 1000")
        assertEquals("2", device.page())
    }

    @Test
    fun aForwardTurnOnTheLastPageShowsTheEndOfBookGuide() {
        // Two forward turns: the first reaches page 2, the last of the two, and the second asks to
        // go past it.
        val device = paging("tap epub_engine_viewer 0.9 0.5", "wait 1000", "tap epub_engine_viewer 0.9 0.5", "wait 1000")
        assertTrue(device.texts().toString(), "Close this book" in device.texts())
    }

    @Test
    fun backReturnsToTheBookshelf() {
        val device = paging("back", "wait 1000")
        assertTrue(device.top is BookshelvesActivity)
    }

    @Test
    fun leavingOnTheLastPageUploadsAFinishedReadingState() {
        // One turn reaches the last page, then back leaves the reader; 2000 ms gives the upload
        // time to reach the server before the record is fetched.
        paging("tap epub_engine_viewer 0.9 0.5", "wait 1000", "back", "wait 2000")
        // The record is fetched twice, once for the failure message and once for the check itself,
        // and the check looks for the status value 2.
        assertTrue(storedContent(), "\"reading_progress_status\":2" in storedContent())
    }

    @Test
    fun thePageCountsSavedOnLeavingAreReadOnReopening() {
        val device = paging("back", "wait 1000")
        // Opens the content database through the app's own Realm configuration, so it reads what
        // leaving the reader saved.
        val cache = RealmContentCache2(ContentStorage.getRealmConfiguration(RuntimeEnvironment.getApplication()))
        var saved = ""
        // saved is filled inside the lambda; if the lambda receives null, !! throws here.
        cache.findCache(1003).b { saved = it!! }
        assertTrue(saved, "\"pn\":[1,1]" in saved)
        // Counts no core would count for this book: the page count shown comes from the cache.
        cache.saveCache(1003, saved.replace("\"pn\":[1,1]", "\"pn\":[2,3]"))
        // Reopens the book by its title on the bookshelf; the expected 5 is 2 + 3 from the edited
        // entry, not the book's own two pages.
        device.step("tap Harbour Lights 3")
        device.step("wait 2000")
        assertEquals("5", device.top!!.findViewById<TextView>(R.id.epub_viewer_page_count).text.toString())
    }
}
