/*
 * Tests save Content rows built by one helper into a throwaway bookshelf Realm and check them
 * through findContents, getContent and findDeletedIds. Three fixed books with distinct read times,
 * purchase times, series and creators make each sort key give a different order. The find helper
 * fills a FindContentCondition with defaults, so each test sets only what it checks.
 */
package app.data.realm

import app.content.Content
import app.content.Series
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.bookshelf.realm.BookshelfRealmModule
import com.talbeza.android.ebook.bookshelf.repository.FindSeriesCondition.KeywordTarget
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The local bookshelf (bookshelf.realm): what a sync stores, searching, sorting, paging and the ids a sync removes. */
@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest {
    /**
     * Schema version 4 with the bookshelf module and no migration; tearDown deletes this file
     * after every test.
     */
    private val config = RealmConfiguration.Builder()
        .name("bookshelf-test.realm")
        .schemaVersion(4L)
        .modules(BookshelfRealmModule())
        .build()
    private val repository = ContentRepository(config)

    /**
     * seriesA holds only Red Moon; seriesB holds Blue Sky (order 2) and Green (order 1).
     */
    private val seriesA = Series(1L, "Alpha", null, "アルファ", null, null)
    private val seriesB = Series(2L, "Beta", null, "ベータ", null, null)

    /**
     * Only the fields the tests vary are parameters; the thumbnail URL carries the id, read and
     * purchase times are millisecond Dates, and a null boughtAt leaves the purchase date null.
     */
    private fun content(
        id: Long, title: String, titleKana: String, creator: String, creatorKana: String,
        series: Series? = null, order: Int = 0, readAt: Long = 0, boughtAt: Long? = 0, hasExpired: Boolean = false,
    ) = Content(
        id, series, title, titleKana, creator, creatorKana, 1, null, "http://t/$id.jpg", null, order, null, null,
        ContentFormat.FIXED_LAYOUT, ReadingProgressStatus.READING, null, Date(readAt), boughtAt?.let { Date(it) }, null, hasExpired, null, 0, null, null
    )

    /**
     * Read times 30, 10, 20 give the newest-read order 1, 3, 2; purchase times 100, 300, 200 give
     * 2, 3, 1.
     */
    private val blue = content(1, "Blue Sky", "ブルースカイ", "Sato", "サトウ", seriesB, order = 2, readAt = 30, boughtAt = 100)
    /**
     * The creator and its kana each hold two names separated by a slash, which is what gives this
     * book two entries when sorted by creator.
     */
    private val red = content(2, "Red Moon", "レッドムーン", "Tanaka/Abe", "タナカ/アベ", seriesA, order = 3, readAt = 10, boughtAt = 300)
    private val green = content(3, "Green", "グリーン", "Suzuki", "スズキ", seriesB, order = 1, readAt = 20, boughtAt = 200)

    @After
    fun tearDown() {
        Realm.deleteRealm(config)
    }

    /**
     * With the default perPage of 0, these tests get every match back.
     */
    private fun find(
        sortKey: ContentSortKey = ContentSortKey.BY_BOUGHT_AT, keyword: String = "", offset: Int = 0, perPage: Int = 0,
        target: KeywordTarget = KeywordTarget.CONTENT_AND_CREATOR,
    ) = repository.findContents(
        FindContentCondition(sortKey, keyword = keyword, offset = offset, perPage = perPage, keywordTarget = target), false
    )

    /**
     * Returns ids only, in result order, so order checks are short lists.
     */
    private fun ids(sortKey: ContentSortKey = ContentSortKey.BY_BOUGHT_AT, keyword: String = "") =
        find(sortKey, keyword).entities.map { it.id }

    @Test
    fun aSavedContentReadsBackAsStored() {
        repository.save(listOf(red))

        // A saved content compares equal to the one passed in; an unknown id returns null.
        assertEquals(red, repository.getContent(2L, false))
        assertEquals(null, repository.getContent(9L, false))
    }

    @Test
    fun keywordsMatchTitleTitleKanaCreatorAndCreatorKana() {
        repository.save(listOf(blue, red, green))

        assertEquals(listOf(1L), ids(keyword = "Sky"))
        // Hiragana terms match katakana kana fields: れっど finds レッドムーン, and さとう below finds サトウ.
        assertEquals(listOf(2L), ids(keyword = "れっど"))
        assertEquals(listOf(3L), ids(keyword = "Suzuki"))
        assertEquals(listOf(1L), ids(keyword = "さとう"))
    }

    @Test
    fun everyTermMustMatchWhetherSplitByAsciiOrFullWidthSpace() {
        repository.save(listOf(blue, red, green))

        // Terms must all match one book, each in any field: Blue (title) and Sato (creator) both
        // fit book 1, but no book has both Blue and Tanaka.
        assertEquals(listOf(1L), ids(keyword = "Blue Sato"))
        assertEquals(listOf(1L), ids(keyword = "Blue　さとう"))
        assertEquals(emptyList<Long>(), ids(keyword = "Blue Tanaka"))
    }

    @Test
    fun eachSortKeyOrdersTheShelf() {
        repository.save(listOf(blue, red, green))

        // Newest read first: read at 30, 20, 10.
        assertEquals(listOf(1L, 3L, 2L), ids(ContentSortKey.BY_LAST_READ_AT))
        // Newest purchase first: bought at 300, 200, 100.
        assertEquals(listOf(2L, 3L, 1L), ids(ContentSortKey.BY_BOUGHT_AT))
        // series kana アルファ before ベータ, then order in series
        assertEquals(listOf(2L, 3L, 1L), ids(ContentSortKey.BY_TITLE))
        // Order in series alone decides, across series: Green 1, Blue 2, Red 3.
        assertEquals(listOf(3L, 1L, 2L), ids(ContentSortKey.BY_ORDER_IN_SERIES))
        // one entry per creator name: Abe (Red), Sato (Blue), Suzuki (Green), Tanaka (Red)
        assertEquals(listOf(2L, 1L, 3L, 2L), ids(ContentSortKey.BY_CREATOR))
    }

    @Test
    fun aBookIsListedUnderEachCreatorAlsoWhenTheirNamesSortNextToEachOther() {
        repository.save(listOf(red))

        // With only this book saved, its Abe and Tanaka rows sort next to each other and both are
        // kept, so rows are not merged by content id.
        assertEquals(listOf(2L, 2L), ids(ContentSortKey.BY_CREATOR))
    }

    @Test
    fun aPageHoldsPerPageEntriesAndTheFullCount() {
        repository.save(listOf(blue, red, green))

        // From the purchase order 2, 3, 1, offset 1 with perPage 1 picks the second entry, 3,
        // while totalCount still counts all three matches.
        val page = find(offset = 1, perPage = 1)
        assertEquals(3, page.totalCount)
        assertEquals(listOf(3L), page.entities.map { it.id })
        // An offset past the end gives an empty page, not an error.
        assertEquals(emptyList<Content>(), find(offset = 5, perPage = 2).entities)
    }

    @Test
    fun aSyncRemovesExpiredContents() {
        repository.save(listOf(blue, red.copy(hasExpired = true)))

        // With a null server list only expiry removes a book: blue, bought at 100 before the sync
        // time 1000, stays; red's id is returned and it leaves the shelf.
        assertEquals(listOf(2L), repository.findDeletedIds(Date(1000), null))
        assertEquals(listOf(1L), ids())
    }

    @Test
    fun aSyncRemovesContentsBoughtBeforeItThatTheServerNoLongerLists() {
        repository.save(listOf(blue, red, green))

        // Sync time 250, server lists red and green: blue, bought at 100 and not listed, is
        // removed, while the listed green (200) and red (300) stay.
        assertEquals(listOf(1L), repository.findDeletedIds(Date(250), listOf(red, green)))
        assertEquals(listOf(2L, 3L), ids())
    }
}
