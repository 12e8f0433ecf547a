/*
 * Logs in through the app link, opens settings from the bookshelf and checks what each setting
 * does: the entries the screen lists, logout and account deletion clearing the login cookie, the
 * help page kept in its web view, and downloaded books moved to removable storage. loginCookie
 * reads the login cookie through the app's own cookie manager for the web view's base URL, so the
 * checks see the same store the app uses. The class shares one API server, and Device.forget
 * clears state after each test. Native graphics mode lets Device draw real bitmaps for its frames.
 */
package com.talbeza.android.publus.setting

import android.content.Context
import apiserver.ApiServer
import app.bookshelf.series.AppFiles
import app.content.model.ContentBody
import app.content.model.ContentFile
import app.content.store.ContentDirectory
import app.content.store.ContentStorage
import app.error.EbookCookieManager
import app.error.SessionInitializer
import app.rental.expiry.SessionState
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.publus.common.SaveLocationType
import com.talbeza.android.publus.login.LoginWebViewActivity
import device.Device
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.Date

/** The jobs of the settings screen, opened from the bookshelf's settings button after login. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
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
     * Looked up on each use, so it always names the current test's application.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Launch and wait, then log in through the app link and wait 2000 ms for the bookshelf.
     */
    private fun loggedIn(): Device = Device().start().apply {
        listOf("wait 1500", "open https://127.0.0.1/app?assertion_code=ok", "wait 2000").forEach { step(it) }
    }

    private fun settings(vararg steps: String): Device = loggedIn().apply {
        // The settings button belongs to the bookshelf that the login left on top.
        step("tap bookshelves_setting_button")
        steps.forEach { step(it) }
    }

    /**
     * Null when no login cookie is set; the tests check that it is not "true", so a cleared cookie
     * and a false one both pass.
     */
    private fun loginCookie(): String? = EbookCookieManager.getInstance()
            .parseCookies(SessionInitializer.getWebViewUrlParser().baseUrl.toURI())["login"]

    @Test
    fun settingsButtonOpensTheSettingsScreen() {
        val device = settings()
        assertTrue(device.top is SettingActivity)
        assertTrue(device.texts().toString(), device.texts().containsAll(listOf("Save location", "Log out", "Delete account", "Help", "Version 1.2.0")))
    }

    @Test
    fun logoutEndsTheSessionAndOpensTheLoginPage() {
        // Log out asks for confirmation; OK confirms it, and 2000 ms lets the session end before
        // the checks run.
        val device = settings("tap Log out", "tap OK", "wait 2000")
        assertTrue(device.top is LoginWebViewActivity)
        assertTrue(device.sent.last(), device.sent.last().contains("/accounts/sign_in?from=app"))
        assertFalse(loginCookie() == "true")
        // The periodic sync stays off until the next login.
        assertFalse(SessionState.getInstance().active)
    }

    @Test
    fun deleteAccountLogsOutOpensItsPageThenTheLoginPage() {
        val device = settings("tap Delete account", "tap OK", "wait 1000")
        val page = device.top as SettingWebViewActivity
        // The expected address uses port 8080 and the frombookshelf query; the shadow web view
        // keeps the last URL given to loadUrl.
        assertEquals("http://127.0.0.1:8080/accounts/delete/?frombookshelf=1", shadowOf(page.webView).lastLoadedUrl)
        assertFalse(loginCookie() == "true")
        // The page's exit button closes it, and the app moves on to the login page.
        device.step("tap exit_button")
        device.step("wait 2000")
        assertTrue(device.top is LoginWebViewActivity)
    }

    @Test
    fun helpPageOpensInTheSettingsWebViewAndStaysThere() {
        // The web step offers the help URL to the web view client first, as a navigation inside
        // the page would.
        val device = settings("tap Help", "web http://127.0.0.1/help/?frombookshelf=1")
        val page = device.top as SettingWebViewActivity
        assertEquals("http://127.0.0.1/help/?frombookshelf=1", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(device.texts().toString(), "Help" in device.texts())
        // A second navigation goes through the client, yet the web view's last loaded URL is still
        // the help page.
        device.step("web http://127.0.0.1/other/")
        assertEquals("http://127.0.0.1/help/?frombookshelf=1", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun changingTheSaveLocationMovesTheDownloadedBooksToTheSdCard() {
        // The first external files dir is marked removable, so the app can offer it as the SD
        // card.
        val sdCard = app.getExternalFilesDirs(null).first()
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        val device = loggedIn()
        // A downloaded book as the download leaves it: its body in content.realm, its file under the device storage.
        val body = ContentBody(1001, "key", 1, "http://files/1001/", ContentDownloadStatus.FINISHED, ContentType.FULL,
                listOf(ContentFile(5, 1, "u1", "book.epub", true)), ContentFileFormat.EPUB, "", Date(5000))
        // Saves the body as a finished download, so the move finds this book among the downloaded
        // ones.
        ContentStorage.getContentDatabase(app).saveBody(body, true)
        // ContentDirectory maps a storage root and a body to the book's folder; the same call with
        // the SD root gives the target path that is checked below.
        val onDevice = ContentDirectory(app.filesDir, body).resolveFile("book.epub")
        onDevice.parentFile.mkdirs()
        onDevice.writeText("book!")

        // Picks SD card in the save-location dialog and confirms; 2000 ms gives the files time to
        // move.
        listOf("tap bookshelves_setting_button", "tap Save location", "wait 1000", "tap SD card", "tap OK", "wait 2000").forEach { device.step(it) }

        assertEquals(SaveLocationType.EXTERNAL_STORAGE, AppFiles.getSaveLocationType(app))
        assertEquals("book!", ContentDirectory(sdCard, body).resolveFile("book.epub").readText())
        // A move, not a copy: the file on the device storage is gone.
        assertFalse(onDevice.exists())
    }
}
