/*
 * Each test saves bodies built by one helper into a named test Realm and reads them back through
 * the repository's query methods. The Realm file is deleted after every test, so no test sees
 * another's rows.
 */
package app.content3

import app.content.model.ContentBody
import app.content.model.ContentFile
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentDownloadStatus.DOWNLOADING
import com.talbeza.android.ebook.content.ContentDownloadStatus.FINISHED
import com.talbeza.android.ebook.content.ContentDownloadStatus.UNDOWNLOADED
import com.talbeza.android.ebook.content.realm.ContentRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Downloaded bodies in content.realm: each content's download status and files, updates, deletion and pages. */
@RunWith(RobolectricTestRunner::class)
class RealmContentRepositoryTest {
    /**
     * Same module and migration at schema version 2, under a file name of its own that tearDown
     * can delete.
     */
    private val config = RealmConfiguration.Builder()
        .name("content-test.realm")
        .schemaVersion(2)
        .modules(ContentRealmModule())
        .migration(ContentDatabaseMigration())
        .build()
    private val repository = RealmContentRepository(config)

    @After
    fun tearDown() {
        Realm.deleteRealm(config)
    }

    /**
     * Every body has two files whose downloaded flag follows the argument; the id is built into
     * the key, base URL and file ids, so bodies with different ids never compare equal.
     */
    private fun body(id: Long, status: ContentDownloadStatus, downloaded: Boolean = false) = ContentBody(
        id, "key$id", 1, "http://files/$id/", status, ContentType.FULL,
        listOf(ContentFile(120, 1, "u$id-1", "a.opf.enc", downloaded), ContentFile(300, 2, "u$id-2", "p1.jpg.enc", downloaded)),
        ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, "", Date(5000)
    )

    @Test
    fun eachContentKeepsItsOwnDownloadStatusAndFiles() {
        val finished = body(3, FINISHED, downloaded = true)
        // Passing true as the insert flag creates each body, although none is stored yet.
        listOf(body(1, UNDOWNLOADED), body(2, DOWNLOADING), finished).forEach { repository.saveBody(it, true) }

        // Results follow the order of the requested ids, and the unknown id 9 yields a null in its
        // slot instead of being dropped.
        assertEquals(listOf(UNDOWNLOADED, null, FINISHED),
            repository.findContentBodies(listOf(1L, 9L, 3L)).map { it?.contentDownloadStatus })
        assertEquals(DOWNLOADING, repository.findBodyById(2)?.contentDownloadStatus)
        // The whole body, files included, reads back equal to what was saved.
        assertEquals(finished, repository.findBodyById(3))
    }

    @Test
    fun savingWithoutInsertOnlyUpdatesAStoredBody() {
        repository.saveBody(body(1, DOWNLOADING), true)

        // With insert false the stored body 1 is overwritten with the new status and file flags,
        // while the unknown id 4 is ignored and never created.
        repository.saveBody(body(1, FINISHED, downloaded = true), false)
        repository.saveBody(body(4, FINISHED), false)

        assertEquals(body(1, FINISHED, downloaded = true), repository.findBodyById(1))
        assertEquals(null, repository.findBodyById(4))
    }

    @Test
    fun deletingByIdsRemovesOnlyThoseBodies() {
        (1L..3L).forEach { repository.saveBody(body(it, FINISHED), true) }

        // Ids 1 and 3 are removed and 2 remains, so the count falls from 3 to 1.
        repository.deleteByIds(listOf(1L, 3L))

        assertEquals(1, repository.countBodies())
        assertEquals(listOf(null, 2L, null), repository.findContentBodies(listOf(1L, 2L, 3L)).map { it?.contentId })
    }

    @Test
    fun bodiesComeInPagesByContentId() {
        // Saved in the order 3, 1, 2, so the check shows that pages follow content id and not
        // insertion order.
        listOf(3L, 1L, 2L).forEach { repository.saveBody(body(it, UNDOWNLOADED), true) }

        // pagedBodies(2) splits three bodies into pages of 2 and 1; each page reports the total 3,
        // not its own size.
        val pages = repository.pagedBodies(2).map { page -> page.totalCount to page.entities.map { it.contentId } }

        assertEquals(listOf(3 to listOf(1L, 2L), 3 to listOf(3L)), pages)
    }
}
