package com.talbeza.android.publus.epub

import android.view.View
import android.widget.TextView
import com.talbeza.android.publus.epub.widget.ReversibleSeekBar
import jp.omni7.sevennet_br.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import apiserver.ApiServer
import app.bookshelf.series.AppFiles
import app.content.model.ContentBody
import app.content.model.ContentFile
import app.content.store.ContentDirectory
import app.content.store.ContentStorage
import app.content3.RealmContentRepository
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import device.Device
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The reader's jobs, on book 1003 put in place as a finished download leaves it (the licence server refuses every licence). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1200dp")
class ReaderJobsTest {
    companion object {
        private val server = ApiServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = Device.startServer(server)

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()

        private const val KEY = "content-key-1003"

        /** A content file as the store serves it: "Salted__", 8 bytes of salt, AES-CBC (the form AesDecryptor reads). */
        private fun encrypt(plain: ByteArray): ByteArray {
            val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }
            val md5 = MessageDigest.getInstance("MD5")
            val key = md5.digest(KEY.toByteArray() + salt)
            val iv = md5.digest(key + KEY.toByteArray() + salt)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            return "Salted__".toByteArray() + salt + cipher.doFinal(plain)
        }

        /** What the reader's font download leaves (FontDownloader): the server's font files under files/fonts, named as FontManager looks for them. */
        fun placeDownloadedFonts() {
            val context = RuntimeEnvironment.getApplication()
            File("${System.getProperty("user.dir")}/../stubs/apiserver/data/fonts").listFiles()!!.forEach {
                it.copyTo(File(context.filesDir, "fonts/${app.storage.FontManager.toEncryptedName(it.name)}"), overwrite = true)
            }
        }

        /**
         * What EpubDownloadTask leaves: the book's files (an EPUB package's folder book/, else the content's folder) under the
         * storage root, each marked downloaded, and its body FINISHED in content.realm.
         */
        fun placeDownloadedBook(contentId: Long = 1003, format: ContentFileFormat = ContentFileFormat.EPUB) {
            val context = RuntimeEnvironment.getApplication()
            val folder = File("${System.getProperty("user.dir")}/../stubs/apiserver/data/files/$contentId")
            val book = File(folder, "book").takeIf { it.isDirectory } ?: folder
            val sources = book.walkTopDown().filter { it.isFile }.toList()
            var body = ContentBody(contentId, KEY, 1, "${System.getProperty("server_url")}files/$contentId/", ContentDownloadStatus.FINISHED,
                    ContentType.FULL, emptyList(), format, "", Date(System.currentTimeMillis() + 86_400_000L))
            val directory = ContentDirectory(AppFiles.getStorageRoot(context), body)
            val files = sources.map { source ->
                val path = source.relativeTo(book).path
                directory.resolveFile(path).apply { parentFile!!.mkdirs() }.writeBytes(encrypt(source.readBytes()))
                ContentFile(size = directory.resolveFile(path).length().toInt(), path = path, downloaded = true)
            }
            body = body.copy(files = files)
            RealmContentRepository(ContentStorage.getRealmConfiguration(context)).saveBody(body, true)
        }

        /** Logged in, the book (1003 unless told) in place, opened from the bookshelf's list. */
        fun reading(vararg steps: String, title: String = "Harbour Lights 3", contentId: Long = 1003,
                    format: ContentFileFormat = ContentFileFormat.EPUB): Device = Device().start().apply {
            step("wait 1500")
            step("open https://127.0.0.1/app?assertion_code=ok")
            step("wait 2000")
            placeDownloadedBook(contentId, format)
            // FontManager downloads the fonts once per process (this JVM runs every test of the class).
            placeDownloadedFonts()
            step("tap view_type_toggle_button")
            step("tap $title")
            step("wait 2000")
            steps.forEach { step(it) }
        }

        /** The page number the reader shows. */
        fun Device.page() = top!!.findViewById<TextView>(R.id.epub_viewer_current_page).text.toString()

        /** The view and each of its parents visible (as the device's report counts them). */
        fun Device.shown(id: Int): Boolean =
                generateSequence(top!!.findViewById<View>(id) as View?) { it.parent as? View }.let { views ->
                    views.any() && views.all { it.visibility == View.VISIBLE }
                }
    }

    @After
    fun forget() = Device.forget()

    @Test
    fun aDownloadedBookOpensFromTheBookshelfWithItsTitleAndPageUi() {
        val device = reading()
        assertTrue(device.top is EpubViewerActivity)
        assertTrue(device.texts().toString(), "Harbour Lights 3" in device.texts())
        assertTrue(device.shown(R.id.epub_viewer_seekbar) && device.shown(R.id.epub_viewer_table_of_contents_button))
        // A bought book: no buy button, and its table of contents can be opened.
        assertFalse(device.shown(R.id.epub_viewer_buy_button))
        assertTrue(device.top!!.findViewById<View>(R.id.epub_viewer_table_of_contents_button).isEnabled)
        assertTrue(device.dialogs().isEmpty())
    }

    @Test
    fun aReaderStartedWithoutABookShowsItsErrorInsteadOfStopping() {
        val device = Device().start().apply { listOf("wait 1500", "open https://127.0.0.1/app?assertion_code=ok", "wait 2000").forEach { step(it) } }
        val reader = org.robolectric.Robolectric.buildActivity(EpubViewerActivity::class.java).setup().get()
        device.step("wait 500")
        assertTrue(reader.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.OPEN_BOOK_FAILED.name) != null)
    }

    @Test
    fun aFontDownloadThatFailedIsTriedAgainWhenTheBookIsOpenedAgain() {
        // The server has no fonts at first, so the reader's first font download fails.
        val given = File("${System.getProperty("user.dir")}/../stubs/apiserver/data")
        val data = File(System.getProperty("java.io.tmpdir"), "data-without-fonts").apply { deleteRecursively() }
        given.copyRecursively(data)
        File(data, "fonts").deleteRecursively()
        // The app is already set up for this server's port, so the server comes back on it.
        val port = java.net.URL(System.getProperty("server_url")).port
        server.stop()
        server.start(data, port)
        try {
            val device = Device().start().apply { listOf("wait 1500", "open https://127.0.0.1/app?assertion_code=ok", "wait 2000").forEach { step(it) } }
            placeDownloadedBook()
            listOf("tap view_type_toggle_button", "tap Harbour Lights 3", "wait 2000").forEach { device.step(it) }
            assertTrue(device.top!! is EpubViewerActivity && "This book can't be opened." in device.texts())
            File(given, "fonts").copyRecursively(File(data, "fonts"))
            // The error's OK goes back to the bookshelf, where the book is opened again.
            listOf("tap OK", "wait 500", "tap Harbour Lights 3", "wait 2000").forEach { device.step(it) }
            assertTrue(device.texts().toString(), device.page().isNotEmpty() && device.dialogs().isEmpty())
            assertTrue(File(device.top!!.filesDir, "fonts/font.otf.enc").exists())
        } finally {
            server.stop()
            server.start(given, port)
        }
    }

    @Test
    fun theOpenedBookShowsItsPageAndPageCount() {
        val device = reading()
        assertEquals("1", device.page())
        assertEquals("2", device.top!!.findViewById<TextView>(R.id.epub_viewer_page_count).text.toString())
        // Both lie inside the window, with a height, below the seek bar.
        val window = device.top!!.window.decorView
        val seekBar = android.graphics.Rect().also { device.top!!.findViewById<View>(R.id.seekBar).getGlobalVisibleRect(it) }
        listOf(R.id.epub_viewer_current_page, R.id.epub_viewer_page_count).forEach { id ->
            val label = android.graphics.Rect()
            assertTrue(device.top!!.findViewById<View>(id).getGlobalVisibleRect(label))
            assertTrue("$label in ${window.height}", label.height() > 0 && label.bottom <= window.height && label.top >= seekBar.bottom)
        }
    }

    @Test
    fun theTutorialShowcaseStepsThroughThenTheTableOfContentsListsTheChaptersAndJumpsToOne() {
        // The viewer's start-up timer runs on real time (1.5 s after creation): it has run before the steps.
        val device = reading().apply { Thread.sleep(1500) }
        listOf("wait 100", "tap showcase_button", "tap showcase_button", "tap showcase_button", "tap epub_viewer_table_of_contents_button").forEach { device.step(it) }
        assertTrue(device.texts().toString(), device.texts().containsAll(listOf("1. The Pier", "2. The Lamp Room")))
        device.step("tap 2. The Lamp Room")
        device.step("wait 1000")
        assertEquals("2", device.page())
        assertFalse(device.shown(R.id.epub_viewer_table_of_contents_list))
    }

    @Test
    fun aLinkInAChapterMovesToItsTargetAndTheLinkBackButtonReturns() {
        val device = reading().apply { Thread.sleep(1500) }
        listOf("wait 100", "tap showcase_button", "tap showcase_button", "tap showcase_button").forEach { device.step(it) }
        assertFalse(device.shown(R.id.link_back_button))
        listOf("tap epub_engine_viewer 0.5 0.85", "wait 1000").forEach { device.step(it) }
        assertEquals("2", device.page())
        assertTrue(device.shown(R.id.link_back_button))
        device.step("tap link_back_button")
        device.step("wait 1000")
        assertEquals("1", device.page())
        assertFalse(device.shown(R.id.link_back_button))
    }

    @Test
    fun aRightToLeftBookMirrorsTheSeekBarSoItsLeftEndIsTheLastPage() {
        // A returning reader: the tutorial (which turns seeking off until a page turns) was passed before.
        RuntimeEnvironment.getApplication().run { getSharedPreferences(packageName, 0).edit().putBoolean("HAS_TUTORIAL_PASSED", true).commit() }
        val device = reading(contentId = 1001, title = "Harbour Lights 1")
        assertTrue(device.top!!.findViewById<ReversibleSeekBar>(R.id.seekBar).isReversed)
        device.step("tap seekBar 0.02 0.5")
        device.step("wait 1000")
        assertEquals("2", device.page())
    }
}
