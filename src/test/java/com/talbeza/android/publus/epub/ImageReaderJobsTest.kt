package com.talbeza.android.publus.epub

import android.widget.TextView
import apiserver.ApiServer
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.reading
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.shown
import device.Device
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The image reader's jobs (chogazo engine), on the image book 3003 (three pages) put in place as a finished download leaves it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ImageReaderJobsTest {
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /** Reading the image book, the first-time tutorial stepped through (after the viewer's real-time start-up timer has hidden the bars). */
        private fun viewing(vararg steps: String): Device =
                reading(title = "Field Notes: Winter", contentId = 3003, format = ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT).apply {
                    Thread.sleep(1500)
                    listOf("tap showcase_button", "tap showcase_button", "tap showcase_button", *steps).forEach { step(it) }
                }

        private fun Device.label(id: Int) = top!!.findViewById<TextView>(id).text.toString()
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun theImageBookOpensOnItsFirstPageOfThree() {
        val device = viewing()
        assertEquals("1", device.label(R.id.epub_viewer_current_page))
        assertEquals("3", device.label(R.id.epub_viewer_page_count))
        // Loaded: the seek bar is offered.
        assertTrue(device.shown(R.id.seekBar))
    }

    @Test
    fun aTapOnThePagesForwardZoneTurnsToPageTwo() {
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500")
        assertEquals("2", device.label(R.id.epub_viewer_current_page))
    }

    @Test
    fun afterATurnTheSeekBarMovesToTheLastPage() {
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500", "tap seekBar 0.99 0.5", "wait 500")
        assertEquals("3", device.label(R.id.epub_viewer_current_page))
        // The page shown (what bookmarks and the reading state take), not only the label.
        assertArrayEquals(intArrayOf(3), (device.top as EpubViewerActivity).viewer.currentPageNumbers)
    }

    @Test
    fun turningPastTheLastPageShowsTheEndOfBookGuide() {
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500", "tap epub_engine_viewer 0.9 0.5", "wait 500",
                "tap epub_engine_viewer 0.9 0.5", "wait 500")
        assertEquals("3", device.label(R.id.epub_viewer_current_page))
        assertTrue(device.texts().toString(), device.top!!.getString(R.string.epub_viewer_dialog_close_this_content) in device.texts())
    }

    @Test
    fun leavingTheImageBookSendsItsReadingState() {
        val device = viewing()
        val before = server.requests.size
        // Home and back (the toolbar's back leaves only a restarted reader), then back to the bookshelf.
        device.awayAndBack()
        device.step("wait 1000")
        device.step("tap epub_viewer_back_button")
        device.step("wait 2000")
        assertFalse(device.top is EpubViewerActivity)
        assertTrue(server.requests.drop(before).toString(), "PATCH /api/v1/me/content/3003/reading_state" in server.requests.drop(before))
    }
}
