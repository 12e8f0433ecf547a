/*
 * Opens image books through ReaderJobsTest.reading in the EPUB_JPEG_FIXED_LAYOUT format. It then
 * checks page labels, the pager's sheets and the requests the test server records. viewing adds
 * the real-time sleep and the three tutorial taps, so each test starts on the first page with the
 * tutorial gone before running its own device steps.
 */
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

/**
 * The image reader's jobs (chogazo engine), on the image book 3003 (three pages) or the OPF image book 3004 (an image page, then a
 * PDF page) put in place as a finished download leaves it.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ImageReaderJobsTest {
    /**
     * One ApiServer for the whole class, started through Device.startServer before the first test
     * and stopped after the last.
     */
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /** Reading the image book, the first-time tutorial stepped through (after the viewer's real-time start-up timer has hidden the bars). */
        private fun viewing(vararg steps: String, title: String = "Field Notes: Winter", contentId: Long = 3003): Device =
                reading(title = title, contentId = contentId, format = ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT).apply {
                    // The sleep comes before any step, so the timer has already fired when the
                    // tutorial taps run.
                    Thread.sleep(1500)
                    listOf("tap showcase_button", "tap showcase_button", "tap showcase_button", *steps).forEach { step(it) }
                }

        /**
         * Reads a label on the top activity. The call throws if the id isn't in its layout, since
         * findViewById then yields null.
         */
        private fun Device.label(id: Int) = top!!.findViewById<TextView>(id).text.toString()
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun theImageBookOpensOnItsFirstPageOfThree() {
        val device = viewing()
        // Labels are compared as strings, so pages are "1" and "3".
        assertEquals("1", device.label(R.id.epub_viewer_current_page))
        assertEquals("3", device.label(R.id.epub_viewer_page_count))
        // Loaded: the seek bar is offered.
        assertTrue(device.shown(R.id.seekBar))
    }

    @Test
    fun aTapOnThePagesForwardZoneTurnsToPageTwo() {
        // The tap lands at 90% of the width and half the height, in the forward zone. The 500 ms
        // wait lets the turn finish before the label is read.
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500")
        assertEquals("2", device.label(R.id.epub_viewer_current_page))
    }

    @Test
    fun afterATurnTheSeekBarMovesToTheLastPage() {
        // After one turn to page 2, a tap at 99% of the seek bar's width reaches page 3, the last.
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500", "tap seekBar 0.99 0.5", "wait 500")
        assertEquals("3", device.label(R.id.epub_viewer_current_page))
        // The page shown (what bookmarks and the reading state take), not only the label.
        assertArrayEquals(intArrayOf(3), (device.top as EpubViewerActivity).viewer.currentPageNumbers)
    }

    @Test
    fun turningPastTheLastPageShowsTheEndOfBookGuide() {
        // Three forward taps from page 1: the first two reach pages 2 and 3, and the third finds
        // no page beyond 3.
        val device = viewing("tap epub_engine_viewer 0.9 0.5", "wait 500", "tap epub_engine_viewer 0.9 0.5", "wait 500",
                "tap epub_engine_viewer 0.9 0.5", "wait 500")
        assertEquals("3", device.label(R.id.epub_viewer_current_page))
        // The guide is found by its string resource among every text on screen. Those texts are
        // also the failure message.
        assertTrue(device.texts().toString(), device.top!!.getString(R.string.epub_viewer_dialog_close_this_content) in device.texts())
    }

    @Test
    fun leavingTheImageBookSendsItsReadingState() {
        val device = viewing()
        // Requests are counted first, so only those sent after leaving are searched.
        val before = server.requests.size
        device.step("tap epub_viewer_back_button")
        device.step("wait 2000")
        assertFalse(device.top is EpubViewerActivity)
        assertTrue(server.requests.drop(before).toString(), "PATCH /api/v1/me/content/3003/reading_state" in server.requests.drop(before))
    }

    @Test
    fun theOpfImageBooksPdfPageIsTurnedToAndDrawnThroughPdfium() {
        // Book 3004 has two pages, the second a PDF.
        val device = viewing(title = "Field Notes: Year End", contentId = 3004)
        assertEquals("1", device.label(R.id.epub_viewer_current_page))
        assertEquals("2", device.label(R.id.epub_viewer_page_count))
        device.step("tap epub_engine_viewer 0.9 0.5")
        device.step("wait 500")
        assertEquals("2", device.label(R.id.epub_viewer_current_page))
        // The centre sheet holds the PDF page, drawn through PDFium (its document state 6: shown), not failed.
        val centre = (device.top as EpubViewerActivity).viewer.bookView!!.pager!!.sheetSlots[1].pages
        // sheetSlots[1] is the centre slot. mapNotNull drops pages without a source, so the list
        // must hold exactly the PDF page with its key and document state.
        assertEquals(listOf("//PDF:OEBPS/page2.pdf" to 6), centre.mapNotNull { page -> page.source?.let { it.key to page.document.state } })
    }
}
