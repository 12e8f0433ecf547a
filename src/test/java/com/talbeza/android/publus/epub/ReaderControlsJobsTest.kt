package com.talbeza.android.publus.epub

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import apiserver.ApiServer
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.reading
import com.talbeza.android.publus.epub.ReaderJobsTest.Companion.shown
import device.Device
import device.ShadowViewerCore
import com.talbeza.android.publus.epub.PageIndexComposable.Companion.NavigationBarMode
import org.robolectric.shadow.api.Shadow
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** The reader's controls on book 1003 (two pages): the settings dialog, the bars shown again by a tap, the seek bar. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ReaderControlsJobsTest {
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        /** A finger down on the view at a fraction of its width and height, moved to toFx, up; then time passes. */
        private fun Device.touch(id: Int, fx: Float, fy: Float = 0.5f, toFx: Float = fx) {
            val view = top!!.findViewById<View>(id)
            val time = SystemClock.uptimeMillis()
            val y = view.height * fy
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width * fx, y, 0))
            if (toFx != fx) view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, view.width * toFx, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.width * toFx, y, 0))
            step("wait 1000")
        }

        /** Reading, the first-time tutorial stepped through. */
        private fun pastTheTutorial(vararg steps: String): Device =
                reading("tap showcase_button", "tap showcase_button", "tap showcase_button", *steps)

        private fun Device.label(id: Int) = top!!.findViewById<TextView>(id).text.toString()
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun theSettingsDialogSavesTheChosenFontSizeAndTheEngineGetsIt() {
        val device = reading("tap epub_viewer_settings_button", "tap fontsize_max")
        assertTrue(device.texts().toString(), device.dialogs().isNotEmpty())
        assertEquals(140f, device.top!!.getSharedPreferences(device.top!!.packageName, 0).getFloat("VIEWER_FONT_SIZE", 0f))
        // The core's font size option (4): 140 % of 16.
        assertEquals(22, Shadow.extract<ShadowViewerCore>((device.top as EpubViewerActivity).viewer.marsView!!.viewerCore).options[4])
    }

    @Test
    fun closingTheSettingsDialogBringsTheToolbarBack() {
        // The start's timer (1.5 s of real time) hides the bars; a tap in the middle of the page shows them again.
        val device = pastTheTutorial().apply { Thread.sleep(1500); step("wait 200"); touch(R.id.epub_engine_viewer, 0.5f) }
        listOf("tap epub_viewer_settings_button", "tap epub_viewer_settings_close").forEach { device.step(it) }
        assertTrue(device.dialogs().isEmpty())
        // The toolbar is back in its normal mode, out of the settings mode.
        assertEquals(NavigationBarMode.Normal, (device.top as EpubViewerActivity).navigationBar.toolBarState.mode)
    }

    @Test
    fun aTapInTheMiddleOfThePageShowsTheBarsAgain() {
        val device = pastTheTutorial("wait 6000")
        assertFalse(device.shown(R.id.seekBar))
        device.touch(R.id.epub_engine_viewer, 0.5f)
        assertTrue(device.shown(R.id.seekBar))
    }

    @Test
    fun theSeekBarMovesToTheChosenPage() {
        val device = pastTheTutorial()
        device.touch(R.id.seekBar, 0.1f, toFx = 0.99f)
        assertEquals("2", device.label(R.id.epub_viewer_current_page))
        assertEquals("2", device.label(R.id.epub_viewer_page_count))
    }
}
