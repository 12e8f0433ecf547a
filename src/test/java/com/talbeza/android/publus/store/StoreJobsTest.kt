package com.talbeza.android.publus.store

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import apiserver.ApiServer
import app.device.DeviceInfo
import com.talbeza.android.publus.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.publus.epub.EpubViewerActivity
import com.talbeza.android.publus.store.activity.SplashScreenFragment
import com.talbeza.android.publus.store.activity.StoreWebViewActivity
import device.Device
import jp.omni7.sevennet_br.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** The store web view, reached through the store's deep link: toolbar, footer, cart badge, login state, links into the app. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StoreJobsTest {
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
     * server_url ends in a slash; removing it lets the tests write "$server/cart" and "$server/".
     * Inside instance members this name hides the companion's ApiServer.
     */
    private val server get() = System.getProperty("server_url")!!.removeSuffix("/")

    /**
     * Launch, then 1500 ms for start-up, then the given steps in order.
     */
    private fun device(vararg steps: String): Device = Device().start().apply {
        step("wait 1500")
        steps.forEach { step(it) }
    }

    /** Logged in, then the store opened by its deep link (its one-time notice closed). */
    private fun store(vararg steps: String) = device("open https://127.0.0.1/app?assertion_code=ok", "wait 2000",
            "open ebookstore://store/top", "wait 1000", "tap OK", *steps)

    /**
     * Throws if the top activity has no web_view or the web view has no URL yet.
     */
    private fun Device.page(): String = top!!.findViewById<WebView>(R.id.web_view).url!!

    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private fun Device.shown(id: Int): Boolean = top!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun storeDeepLinkOpensTheStoreTopWithMyPageForALoggedInUser() {
        val device = store()
        assertTrue(device.top is StoreWebViewActivity)
        assertEquals("$server/", device.page())
        // A logged-in user sees My page and not Log in.
        assertTrue(device.shown(R.id.store_my_page_button) && !device.shown(R.id.store_log_in_button))
    }

    @Test
    fun notificationOpensTheStoreTopBehindItsSplash() {
        // push hands the payload to the app's messaging service; the notification it posts is then
        // opened by sending its content intent.
        val device = device("open https://127.0.0.1/app?assertion_code=ok", "wait 2000", "push title=Sale body=Today")
        val manager = device.top!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails unless exactly one notification was posted.
        shadowOf(manager).allNotifications.single().contentIntent.send()
        // The splash is still there after 200 ms and gone after a further 3000 ms.
        device.step("wait 200")
        val store = device.top as StoreWebViewActivity
        assertTrue(store.supportFragmentManager.findFragmentByTag("splash") is SplashScreenFragment)
        device.step("wait 3000")
        assertTrue(store.supportFragmentManager.findFragmentByTag("splash") == null)
        assertEquals("$server/", device.page())
    }

    @Test
    fun toolbarButtonsOpenCartMyPageStoreTopCategoriesAndTheBookshelf() {
        val device = store("tap store_cart_button")
        assertEquals("$server/cart", device.page())
        device.step("tap store_my_page_button")
        assertEquals("$server/mypage", device.page())
        device.step("tap logo_image_view")
        assertEquals("$server/", device.page())
        device.step("tap store_category_button")
        // The category button runs script in the page instead of loading a URL; the escaped dollar
        // keeps a literal $ in the expected text instead of a Kotlin template.
        assertEquals("this.\$('#header_category').click();", shadowOf(device.top!!.findViewById<WebView>(R.id.web_view)).lastEvaluatedJavascript)
        device.step("tap store_bookshelf_button")
        assertTrue(device.top is BookshelvesActivity)
    }

    @Test
    fun cartBadgeShowsTheCartCookieAfterAPageLoads() {
        // The cart count cookie is set, then a page load goes through the client; the badge is
        // then shown with 3.
        val device = store("cookie http://127.0.0.1/ cart_item_count=3", "web http://127.0.0.1/products/detail?content_id=1001")
        assertTrue(device.shown(R.id.store_cart_button_badge))
        assertTrue("3" in device.texts())
    }

    @Test
    fun footerGoesBackAndForwardThroughThePagesAndReloads() {
        // Two page loads push two history entries, so back returns to the first one.
        val device = store("web http://127.0.0.1/products/detail?content_id=1001", "web http://127.0.0.1/products/detail?content_id=1002",
                "tap store_footer_back_button")
        assertEquals("http://127.0.0.1/products/detail?content_id=1001", device.page())
        device.step("tap store_footer_forward_button")
        assertEquals("http://127.0.0.1/products/detail?content_id=1002", device.page())
        device.step("tap store_footer_reload_button")
        // Reload is counted as one call on the web view.
        assertEquals(1, shadowOf(device.top!!.findViewById<WebView>(R.id.web_view)).reloadInvocations)
    }

    @Test
    fun autoLoginDeepLinkLoadsTheAutoLoginPage() {
        // Not logged in: the link's email and authorization_param are passed unchanged,
        // percent-encoding kept, onto the auto-login path.
        val device = device("open ebookstore://store/login?email=a%40b.c&authorization_param=xyz", "wait 1000")
        assertTrue(device.top is StoreWebViewActivity)
        assertEquals("$server/accounts/auto_login/?email=a%40b.c&authorization_param=xyz", device.page())
        assertTrue(device.shown(R.id.store_log_in_button))
    }

    @Test
    fun autoLoginDeepLinkWhileLoggedInSaysSoAndStaysOnStoreTop() {
        // Already logged in, the same link shows a message and the page stays on the store top.
        val device = store("open ebookstore://store/login?email=a%40b.c&authorization_param=xyz")
        assertTrue("You are already logged in." in device.texts())
        assertEquals("$server/", device.page())
    }

    @Test
    fun storeLinkToTheViewerOpensTheBook() {
        // The viewer link carries the content id and title in its query; the app opens the viewer
        // for 1001 and shows its title.
        val device = store("web http://127.0.0.1/viewer.html?cid=1001&cti=Harbour%20Lights%201&lin=0&cty=0", "wait 1000")
        assertTrue(device.top is EpubViewerActivity)
        assertTrue("Harbour Lights 1" in device.texts())
    }

    @Test
    fun storeLinkToTheBookshelvesOpensTheBookshelf() {
        val device = store("web http://127.0.0.1/bookshelves", "wait 1000")
        assertTrue(device.top is BookshelvesActivity)
    }

    @Test
    fun loginSeenInThePageShowsMyPage() {
        // Logged out: the Log in button loads the sign-in page.
        val device = device("open ebookstore://store/top", "wait 1000", "tap OK", "tap store_log_in_button")
        assertEquals("$server/accounts/sign_in", device.page())
        // Login is set only as a cookie and then a page load is passed through the client; the
        // buttons are checked after that.
        device.step("cookie http://127.0.0.1/ login=true")
        device.step("web http://127.0.0.1/mypage")
        assertTrue(device.shown(R.id.store_my_page_button) && !device.shown(R.id.store_log_in_button))
    }

    @Test
    fun logoutSeenInThePageEndsTheSession() {
        val device = store()
        // The local login id before logout; the logout must change it.
        val loginId = DeviceInfo.getLoginLocalId(device.top!!)
        // The page signs out by setting login=false and loading the sign-out URL; 1500 ms gives
        // the app time to end the session.
        device.step("cookie http://127.0.0.1/ login=false")
        device.step("web http://127.0.0.1/accounts/sign_out")
        device.step("wait 1500")
        assertTrue(device.shown(R.id.store_log_in_button) && !device.shown(R.id.store_my_page_button))
        assertNotEquals(loginId, DeviceInfo.getLoginLocalId(device.top!!))
    }
}
