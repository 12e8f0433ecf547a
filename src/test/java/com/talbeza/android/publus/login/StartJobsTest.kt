/*
 * Starts the app from its launcher under Robolectric and checks where each entry path lands: the
 * login browser tab, the bookshelf, a refusal message or the viewer. Every device waits 1500 ms
 * after launch before its own steps, and loggedIn first opens an app link carrying an assertion
 * code that the shared API server accepts. Device.forget after each test wipes cookies and Realm
 * files, so login state never carries from one test to the next.
 */
package com.talbeza.android.publus.login

import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import device.Device
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** The jobs from the launcher: the login page, logging in through the app link, opening a book by its store id, the bookshelf. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StartJobsTest {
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
     * Launch, then 1500 ms for the launcher activity's start-up work, then the given steps in
     * order.
     */
    private fun device(vararg steps: String): Device = Device().start().apply {
        step("wait 1500")
        steps.forEach { step(it) }
    }

    /**
     * The app link with assertion_code=ok logs in, and 2000 ms lets the login finish before any
     * further steps.
     */
    private fun loggedIn(vararg steps: String) = device("open https://127.0.0.1/app?assertion_code=ok", "wait 2000", *steps)

    @Test
    fun launchWhileLoggedOutOpensTheLoginPageInABrowserTab() {
        val device = device()
        assertTrue(device.top is LoginWebViewActivity)
        // The login page goes to another app, so it appears only in sent; the last entry is
        // checked and also printed if the check fails.
        assertTrue(device.sent.last(), device.sent.last().contains("/accounts/sign_in?from=app"))
    }

    @Test
    fun launchWhileLoggedInOpensTheBookshelf() {
        // The cookie is set before start, so the launcher finds a login cookie from its first
        // moment; that step's settle finds no activity to follow or draw yet.
        val device = Device().apply { step("cookie ${System.getProperty("server_url")} login=true") }.start().apply { step("wait 1500") }
        assertTrue(device.top is BookshelvesActivity)
    }

    @Test
    fun loginThroughTheAppLinkShowsTheSyncedBookshelf() {
        val device = loggedIn()
        val shelf = device.top as BookshelvesActivity
        assertTrue(device.texts().containsAll(listOf("All", "Series")))
        // Toggles the bookshelf's view type before its rows are counted; more than one item is
        // expected after login.
        device.step("tap view_type_toggle_button")
        assertTrue(shelf.findViewById<RecyclerView>(R.id.bookshelf_recyclerview).adapter!!.itemCount > 1)
        assertTrue(device.texts().toString(), device.texts().containsAll(listOf("Harbour Lights 2", "Harbour Lights 1")))
    }

    @Test
    fun refusedLoginCodeShowsItsMessageThenTheLoginPage() {
        // Not logged in first: the refused code device-limit is opened on a fresh install.
        val device = device("open https://127.0.0.1/app?assertion_code=device-limit", "wait 1000")
        assertTrue(device.texts().toString(), "The number of devices for this account has reached its limit." in device.texts())
        // Dismissing the message leads on to the login page.
        device.step("tap OK")
        assertTrue(device.top is LoginWebViewActivity)
    }

    @Test
    fun bookLinkForABookNotBoughtSaysSoOnTheBookshelf() {
        // The link carries a store id rather than a numeric content id; for ST-2003 the app stays
        // on the bookshelf and shows the not-purchased message.
        val device = loggedIn("open https://127.0.0.1/app?type=viewer&content_id=ST-2003", "wait 1500")
        assertTrue(device.top is BookshelvesActivity)
        assertTrue("This book has not been purchased." in device.texts())
    }

    @Test
    fun bookLinkForABoughtBookOpensItInTheViewer() {
        val device = loggedIn("open https://127.0.0.1/app?type=viewer&content_id=ST-1001", "wait 1500")
        assertTrue(device.top is EpubViewerActivity)
    }
}
