/*
 * Runs the app's real API clients and repositories against one ApiServer, under Robolectric with
 * PublusApplication. The companion starts that server once for the whole class and publishes its
 * URL through the server_url system property. Asynchronous calls go through settle, which pumps
 * the main looper until the promise leaves its pending state; blocking service calls use execute()
 * directly. Each test then checks the decoded result, the server's recorded state or the activity
 * the app started. The server outlives every test, so resetServer undoes forced statuses and the
 * latest-version setting after each one, and no test's override reaches the next.
 */
package com.talbeza.android.publus.common

import android.os.Looper
import apiserver.ApiServer
import app.api.ApiClient
import app.api.ApiConfig
import app.api.LoginApiClient
import app.error.ApiAuthResult
import app.error.ApiErrorResult
import app.error.ApiResult
import app.error.ApiUnprocessableResult
import app.error.ApiUpgradeRequiredResult
import app.error.EbookCookieManager
import app.error.SessionInitializer
import app.device.DeviceInfo
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.OriginalContentApiRepository
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiConfigurationCommon
import com.talbeza.android.ebook.content.api.BookmarkApiConfiguration
import com.talbeza.android.ebook.content.api.BookmarkApiRepository
import com.talbeza.android.ebook.content.api.ContentApiConfiguration
import com.talbeza.android.ebook.content.api.LicenseApiRepository
import com.talbeza.android.ebook.content.api.LicenseDecrypter
import com.talbeza.android.ebook.content.api.Bookmark
import app.content.Content
import app.paging.PaginatedEntities
import h6.i_2
import java.io.File
import java.net.URI
import java.util.Date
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
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The app's own set-up (PublusApplication) pointed at the server stand-in
 * through the server_url setting, and the rules the API clients hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PublusApplication::class)
class SetUpApiTest {
    companion object {
        private val server = ApiServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The data folder is looked up from the working directory first, then from its parent,
            // so the class runs from either place. first throws NoSuchElementException when
            // neither exists, which fails the whole class before any test.
            val data = listOf(File("stubs/apiserver/data"), File("../stubs/apiserver/data")).first { it.isDirectory }
            // start gives the base URL the app is pointed at through this property. @BeforeClass
            // runs before Robolectric builds the application for any test, so every test's set-up
            // sees it.
            System.setProperty("server_url", server.start(data, 0))
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            // Clearing the property keeps this URL from reaching later test classes run in the
            // same JVM.
            System.clearProperty("server_url")
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun resetServer() {
        // A forced status stays on the shared server until cleared, so both paths are cleared: the
        // bookshelf list and a wildcard over every content's reading_state.
        for (path in listOf("api/v1/me/contents", "api/v1/me/content/*/reading_state")) server.clearStatus(path)
        // The latest version goes back to 1, which currentVersionPromptsNothing expects to raise
        // no prompt.
        server.setLatestVersion(1L, "https://store.example.invalid/app/install")
    }

    /** Waits for the promise, running the main looper, and gives what it settled with. */
    private fun <D, F> settle(promise: i_2<D, F, Unit>): Any? {
        var outcome: Any? = null
        // done and fail write the same variable, so the caller gets either the value or the
        // failure object and casts it by what it expects.
        promise.done { outcome = it }
        promise.fail { outcome = it }
        // The wait is capped at 10 s of real time. On timeout the promise is still pending and
        // settle returns null.
        val end = System.currentTimeMillis() + 10_000
        while (promise.isPending && System.currentTimeMillis() < end) {
            // Each pass runs the tasks queued on Robolectric's main looper, then sleeps 10 ms so
            // work on other threads can advance.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last idle runs tasks queued by the settlement itself before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    /**
     * Each call builds a fresh repository and session store, so nothing carries between calls
     * except what the server and the app keep.
     */
    private fun contents() = OriginalContentApiRepository(
            BookshelfApiConfiguration(ApiConfigurationCommon.instance), SessionInitializer.createStore(app))

    /**
     * The unchecked cast assumes success. A failing paginate settles with an error result instead,
     * and the cast throws ClassCastException, failing the test.
     */
    @Suppress("UNCHECKED_CAST")
    private fun page(headId: Long, perTime: Int) =
            settle(contents().paginate(headId, perTime)) as Pair<PaginatedEntities<Content>, Date>

    // --- bookshelf ---

    @Test
    fun pagingGoesOnUntilNextHeadIdIsNull() {
        // Walks the shelf in pages of 2 from head id 0 until nextHeadId is null; 9 contents take 5
        // pages (2, 2, 2, 2, 1). The test expects a page size of 0 to return every content at
        // once. Comparing against that, plus the distinct count, proves no content is skipped or
        // repeated.
        val ids = mutableListOf<Long>()
        var head: Long? = 0L
        while (head != null) {
            val entities = page(head, 2).first
            ids += entities.entities.map { it.id }
            head = entities.nextHeadId
        }
        assertEquals(ids.sorted(), page(0L, 0).first.entities.map { it.id }.sorted())
        assertEquals(9, ids.distinct().size)
    }

    @Test
    fun eachStatusCodeGivesItsResultType() {
        // Types are compared exactly, so 500 must give ApiResult itself and not a subclass. 401
        // and 403 both give the auth result.
        val expected = mapOf(401 to ApiAuthResult::class, 403 to ApiAuthResult::class, 503 to ApiErrorResult::class,
                426 to ApiUpgradeRequiredResult::class, 500 to ApiResult::class)
        for ((status, type) in expected) {
            // Each pass overwrites the status forced on the same path, so the order of the map
            // doesn't matter.
            server.setStatus("api/v1/me/contents", status)
            assertEquals("status $status", type, settle(contents().paginate(0L, 2))!!::class)
        }
    }

    @Test
    fun maintenanceAnswerGivesItsText() {
        server.setStatus("api/v1/me/contents", 503)
        val result = settle(contents().paginate(0L, 2)) as ApiErrorResult
        // The message's lines are joined with the platform separator, so the expected newline is
        // swapped for System.lineSeparator() to match on any OS.
        assertEquals("The store is under maintenance.\nPlease try again later.".replace("\n", System.lineSeparator()), result.message)
    }

    @Test
    fun readingStateUploadIsKeptByTheServer() {
        // The first content of a one-item page is changed locally, uploaded, then read back by id.
        // single() also fails if the lookup returns anything but exactly one content.
        val content = page(0L, 1).first.entities.first()
        content.readingProgressStatus = ReadingProgressStatus.FINISHED
        content.cheerTimes = 3
        settle(contents().updateContent(content))

        @Suppress("UNCHECKED_CAST")
        val back = (settle(contents().requestByContentIds(listOf(content.id))) as List<Content>).single()
        assertEquals(ReadingProgressStatus.FINISHED, back.readingProgressStatus)
        assertEquals(3, back.cheerTimes)
    }

    @Test
    fun licenceRefusalGivesTheUnprocessableErrorWithTheServerText() {
        // The decrypter's key is the device id's bytes followed by the common key. The request is
        // refused, so only the error type and the server's message are checked.
        val licences = LicenseApiRepository(ContentApiConfiguration(ApiConfigurationCommon.instance),
                LicenseDecrypter(DeviceInfo.getDeviceId(app).toByteArray() + SessionInitializer.getCommonKey()),
                SessionInitializer.createStore(app))
        val result = settle(licences.requestLicense(1001L, ContentType.values().first(), listOf(ContentFileFormat.values().first())))
        assertTrue(result is ApiUnprocessableResult)
        assertEquals("No licence is issued here.", (result as ApiResult).message)
    }

    // --- bookmarks ---

    @Test
    fun bookmarksAreListedAddedAndDeleted() {
        // Content 1002 starts with one bookmark named Chapter 1, which the delete below expects to
        // have id 1. After adding one and deleting id 1, only the id setBookmark returned is left.
        val bookmarks = BookmarkApiRepository(BookmarkApiConfiguration(ApiConfigurationCommon.instance))
        assertEquals(listOf("Chapter 1"), (settle(bookmarks.getBookmarks(1002L)) as List<*>).map { (it as Bookmark).name })

        val id = settle(bookmarks.setBookmark(1002L, "epubcfi(/6/8!/4/2/1:0)", 0, Date(), "Chapter 3")) as Long
        settle(bookmarks.deleteBookmark(1002L, 1L))
        assertEquals(listOf(id), (settle(bookmarks.getBookmarks(1002L)) as List<*>).map { (it as Bookmark).bookmark_id })
    }

    // --- start and sign-in ---

    @Test
    fun contentIdLookupGivesTheLibraryId() {
        // A blocking call through the service, so no looper pumping is needed. The id goes out as
        // a string and comes back as a number in the body.
        val response = ApiClient(ApiConfigurationCommon.instance).service.getContentId("1003").execute()
        assertEquals(1003, response.body()!!.response!!.content.contentId.toInt())
    }

    /**
     * checkAssertion("error") gives return code 1 and the server's message. "ok" gives 0 and
     * leaves a login cookie in EbookCookieManager for the API base URL, so the cookie check must
     * follow the ok call.
     */
    @Test
    fun assertionCheckReadsTheXmlAndKeepsTheLoginCookie() {
        val service = LoginApiClient(ApiConfig.instance!!).service
        val refused = service.checkAssertion("error").execute().body()!!
        assertEquals(1, refused.returnCode)
        assertEquals("Sign-in was refused by the store.", refused.errorMessage)

        assertEquals(0, service.checkAssertion("ok").execute().body()!!.returnCode)
        val cookies = EbookCookieManager.getInstance().parseCookies(URI(ApiConfig.instance!!.baseUrl))
        assertEquals("true", cookies["login"])
    }

    // --- update prompt ---

    @Test
    fun newerLatestVersionPromptsARecommendedUpdate() {
        // A latest version of 99, above the app's, makes any API call (here one page) start the
        // update activity. nextStartedActivity takes that intent from Robolectric's queue.
        // CAN_BE_LATER true marks the update as one that can be put off.
        server.setLatestVersion(99L, "https://store.example.invalid/app/install")
        page(0L, 1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VersionUpAlertActivity::class.java.name, intent.component!!.className)
        assertEquals(99, intent.getIntExtra(VersionUpAlertActivity.ExtraKey.LATEST_VERSION.name, 0))
        assertTrue(intent.getBooleanExtra(VersionUpAlertActivity.ExtraKey.CAN_BE_LATER.name, false))
    }

    /**
     * Status 426 makes the prompt forced. The extra's default of true means a missing CAN_BE_LATER
     * also fails the check.
     */
    @Test
    fun status426PromptsAForcedUpdate() {
        server.setLatestVersion(99L, "https://store.example.invalid/app/install")
        server.setStatus("api/v1/me/contents", 426)
        settle(contents().paginate(0L, 1))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(VersionUpAlertActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra(VersionUpAlertActivity.ExtraKey.CAN_BE_LATER.name, true))
    }

    /**
     * Relies on the latest version not being above the app's, as resetServer leaves it.
     * nextStartedActivity is null when nothing was started.
     */
    @Test
    fun currentVersionPromptsNothing() {
        page(0L, 1)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
