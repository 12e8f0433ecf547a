/*
 * Maps Content objects to BookRecord and SeriesEntity records in a Realm database and reads them
 * back as Content. save builds one BookRecord per Content and passes the whole list to a single
 * ContentUpdateHandler. findContents builds a query from a FindContentCondition, reshapes the
 * matches by sort key and keyword target, then cuts out one page. getContent reuses findContents
 * with only an id set. findDeletedIds selects records, passes them and their series to
 * SeriesDeleteCallback, and hands their thumbnail paths to ThumbnailCleaner. Every public method
 * rethrows any Throwable as ErrorResult.
 */
package app.data.realm

import androidx.annotation.VisibleForTesting
import app.content.Content
import app.error.ErrorResult
import app.paging.CountedEntities
import app.search.ContentRepositoryFactory
import app.search.FindContentCondition
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.repository.FindSeriesCondition
import com.talbeza.android.ebook.common.ContentFormat
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.a1_2
import io.realm.e_2
import io.realm.i0_2
import io.realm.z_2
import java.util.Date

/**
 * Realmを使用してBookRecordを読み書きする.
 *
 * [FindContentCondition] を参照してください。
 */
@VisibleForTesting
class ContentRepository(
    private val realmConfiguration: RealmConfiguration
) : ContentRepositoryFactory {

    /**
     * A missing format falls back to ContentFormat.defaultFormat and a missing reading status to
     * 0. The series kana and id are also copied as separate values beside the nested SeriesEntity.
     * An empty list still reaches the write step, with no records.
     */
    @Throws(ErrorResult::class)
    override fun save(contents: List<Content>) {
        val entities = mutableListOf<BookRecord>()
        for (item in contents) {
            val series = item.series
            // The series' shortName, thumbnailUrl and thumbnailUpdatedAt fill the sortName, alias
            // and timestamp slots of SeriesEntity. A content without a series gets null for the
            // entity and for both flat series values.
            entities.add(
                BookRecord(
                    item.id,
                    series?.let { SeriesEntity(it.id, it.name, it.shortName, it.kana, it.thumbnailUrl, it.thumbnailUpdatedAt) },
                    item.title,
                    item.titleKana,
                    item.creator,
                    item.creator_kana,
                    item.version,
                    item.dateOfPublication,
                    item.thumbnailUrl,
                    item.thumbnailUpdatedAt,
                    item.orderInSeries,
                    item.nextContentId,
                    item.format?.rawValue ?: ContentFormat.defaultFormat.rawValue,
                    item.readingProgressStatus?.rawValue ?: 0,
                    item.lastOpenedPosition,
                    item.lastReadAt,
                    item.boughtAt,
                    item.expirationDate,
                    series?.kana,
                    series?.id,
                    item.hasExpired,
                    item.prevContentId,
                    item.advertisement,
                    item.cheerTimes,
                    item.scrollDirection,
                    item.clippable
                )
            )
        }
        // Any Throwable from the Realm calls, including the handler, reaches callers only as
        // ErrorResult.
        try {
            Realm.Y(realmConfiguration).use { realm ->
                // すべての作品を1つのトランザクションで書き込む
                realm.W(ContentUpdateHandler(entities, 0))
            }
        } catch (throwable: Throwable) {
            throw ErrorResult(throwable)
        }
    }

    /**
     * With exceptContents null, this selects records whose hasExpired is true. Otherwise it
     * filters on boughtAt and date, plus the kept ids when the list is non-empty. The ids of all
     * matches are returned after their series and thumbnails are handled.
     */
    override fun findDeletedIds(date: Date, exceptContents: List<Content>?): List<Long> {
        try {
            Realm.Y(realmConfiguration).use { realm ->
                val query = realm.c0(BookRecord::class.java)
                if (exceptContents == null) {
                    // 期限切れの作品を対象にする
                    val hasExpired: Boolean? = true
                    query.a.l()
                    query.b.c(query.a.k.e, "hasExpired", i0_2(if (hasExpired == null) z_2() else e_2(hasExpired)))
                } else {
                    // An empty kept list adds no id condition and takes the shorter branch below.
                    val keptContentIds = exceptContents.map { it.id }
                    query.a.l()
                    query.b.f(query.a.k.e, "boughtAt")
                    if (keptContentIds.isEmpty()) {
                        query.k()
                        query.j(date)
                    } else {
                        query.k()
                        query.a.l()
                        query.b.a()
                        query.a.l()
                        query.b.g()
                        query.i(keptContentIds.toTypedArray())
                        query.j(date)
                        query.a.l()
                        query.b.b()
                    }
                }
                val result = query.f()

                // 全書籍IDを取得
                val deletedContentIds = result.map { it.bookId }

                // With no matches, no write or thumbnail cleanup runs and an empty list is
                // returned.
                if (result.size > 0) {
                    // result からシリーズを取得
                    val seriesEntities = ArrayList<SeriesEntity>()
                    for (item in result) {
                        item.toSeriesEntity()?.also { series -> seriesEntities.add(series) }
                    }
                    // Several records may share a series, so repeated entities are dropped before
                    // the list goes to SeriesDeleteCallback with the records.
                    val unrelatedSeries = seriesEntities.distinct()
                    realm.W(SeriesDeleteCallback(result, unrelatedSeries))

                    // result からサムネイルファイルを削除する
                    ThumbnailCleaner(realmConfiguration).run {
                        // Records with a null thumbnailPath are skipped.
                        val thumbnailPaths = result.mapNotNullTo(ArrayList()) { it.thumbnailPath }
                        val task = deleteThumbnails(thumbnailPaths)
                        task.b(ThumbnailCleanup(this, realm))
                        task.c(ErrorForwarder(0))
                        try {
                            task.k(600000L)
                        } finally {
                            // The finally block closes the cleaner's own realm even when the wait
                            // on the task throws.
                            this.realm.close()
                        }
                    }
                }
                return deletedContentIds
            }
        } catch (throwable: Throwable) {
            throw ErrorResult(throwable)
        }
    }

    /**
     * Returns the first match, or null when findContents finds nothing.
     */
    override fun getContent(id: Long, forceFetch: Boolean): Content? {
        val condition = FindContentCondition(ContentSortKey.BY_ORDER_IN_SERIES)
        condition.id = id
        return findContents(condition, forceFetch).entities.firstOrNull()
    }

    /**
     * The count in the returned CountedEntities is the size before paging, so callers can tell how
     * many pages exist. With forceFetch, an IllegalStateException is raised when realm.O() is
     * true, and it reaches the caller wrapped in ErrorResult like every other failure.
     */
    override fun findContents(
        condition: FindContentCondition,
        forceFetch: Boolean
    ): CountedEntities<Content> {
        try {
            val entities = mutableListOf<Content>()
            Realm.Y(realmConfiguration).use { realm ->
                if (forceFetch) {
                    realm.l()
                    realm.c()
                    if (realm.O()) {
                        throw IllegalStateException("Cannot refresh a Realm instance inside a transaction.")
                    }
                    realm.e.refresh()
                }
                val query = realm.c0(BookRecord::class.java)

                condition.id?.let { query.d(it, "id") }

                condition.seriesId?.let { query.d(it, "series.id") }

                // The keyword is split on ASCII and ideographic spaces, and the empty pieces left
                // by repeated spaces are dropped. Each piece gets its own group over the four
                // fields. Index 1 and 3 are kana fields in both arrays, so they get the piece in
                // katakana: "もも" searches titleKana with "モモ" but title with "もも".
                if (condition.keyword.isNotEmpty()) {
                    val fieldNames = when (condition.keywordTarget) {
                        FindSeriesCondition.KeywordTarget.CONTENT_AND_CREATOR -> arrayOf(
                            "title",
                            "titleKana",
                            "creator",
                            "creator_kana"
                        )
                        FindSeriesCondition.KeywordTarget.SERIES_AND_CREATOR -> arrayOf(
                            "series.name",
                            "series.kana",
                            "creator",
                            "creator_kana"
                        )
                    }
                    // キーワードごとに各フィールドの OR 条件をグループにまとめる
                    for (keyword in condition.keyword.split(" ", "　").filter { it.isNotEmpty() }) {
                        query.a.l()
                        query.b.a()
                        query.a(fieldNames[0], keyword)
                        query.k()
                        query.a(fieldNames[1], keyword.toKatakana())
                        query.k()
                        query.a(fieldNames[2], keyword)
                        query.k()
                        query.a(fieldNames[3], keyword.toKatakana())
                        query.a.l()
                        query.b.b()
                    }
                }

                // BY_CREATOR adds no query order because its ordering happens after the fetch, in
                // flattenTitleSegments.
                when (condition.sortKey) {
                    ContentSortKey.BY_LAST_READ_AT -> query.l("lastReadAt", 2)
                    ContentSortKey.BY_BOUGHT_AT -> query.l("boughtAt", 2)
                    ContentSortKey.BY_ORDER_IN_SERIES -> {
                        query.a.l()
                        query.l("orderInSeries", 1)
                    }
                    ContentSortKey.BY_TITLE -> query.m(arrayOf("seriesKana", "seriesId", "orderInSeries"), intArrayOf(1, 1, 1))
                    ContentSortKey.BY_CREATOR -> { }
                }
                // BY_CREATOR gives one entry per creator-name segment; with SERIES_AND_CREATOR it
                // keeps one entry per name and series. Other sort keys give one Content per
                // record. With SERIES_AND_CREATOR, records without a series are dropped and only
                // the first content of each series is kept.
                val allEntities = query.f().run {
                    when (condition.sortKey) {
                        ContentSortKey.BY_CREATOR -> when (condition.keywordTarget) {
                            FindSeriesCondition.KeywordTarget.CONTENT_AND_CREATOR -> {
                                this.flattenTitleSegments()
                                    .map { it.second }
                            }
                            FindSeriesCondition.KeywordTarget.SERIES_AND_CREATOR -> {
                                this.flattenTitleSegments()
                                    .distinctBySeriesId()
                            }
                        }
                        else -> when (condition.keywordTarget) {
                            FindSeriesCondition.KeywordTarget.CONTENT_AND_CREATOR -> this.map { it.toBookInfo() }
                            FindSeriesCondition.KeywordTarget.SERIES_AND_CREATOR -> this.map { it.toBookInfo() }
                                .filter { it.series != null }.distinctBy { it.series }
                        }
                    }
                }
                // A perPage of 0 or less returns everything. Example: 25 matches, perPage 10,
                // offset 20 gives end = min(30, 25) = 25, so items 20 to 24. Offset 30 gives end
                // 25, which is less than the offset, so the page is empty. A negative offset also
                // gives an empty page.
                val limitedEntities = if (condition.perPage > 0) {
                    val end = Math.min(condition.perPage + condition.offset, allEntities.size)
                    if (condition.offset >= 0 && condition.offset <= end) {
                        allEntities.subList(condition.offset, end)
                    } else {
                        emptyList()
                    }
                } else {
                    allEntities
                }
                entities.addAll(limitedEntities)
                return CountedEntities(allEntities.size, entities.toList())
            }
        } catch (throwable: Throwable) {
            throw ErrorResult(throwable)
        }
    }

    /**
     * 作者名を "/" で分割し、各名前とその作品を保持した Pair を名前順に並べたリストに変換して返します。
     */
    private fun a1_2<BookRecord>.flattenTitleSegments(): List<Pair<String, Content>> {
        // A null creator yields one empty-name segment, and segments are not trimmed. Example: c1
        // by "A/B" and c2 by "A" give (A,c1), (B,c1), (A,c2), which the stable sort turns into
        // (A,c1), (A,c2), (B,c1). The second fold drops only a pair equal to the one just before
        // it.
        return fold(listOf<Pair<String, Content>>()) { acc, e ->
            // 作者名を分割して作品とともに返す
            acc + e.creator.orEmpty().split("/").map { c -> Pair(c, e.toBookInfo()) }
        }.sortedBy { it.first }.fold(listOf()) { acc, p ->
            // 直前と同じ作者名と作品の組が続いていたら除外する
            if ((acc.isEmpty()) || (p != acc.last())) acc + p else acc
        }
    }

    /**
     * シリーズを持つ作品のうち、名前とシリーズの組が重複するものを除いたリストを返します。(先勝ち)
     */
    private fun List<Pair<String, Content>>.distinctBySeriesId(): List<Content> {
        // Keeps the first pair for each name and series, so a content with two creator names in
        // one series can still appear twice.
        return filter { it.second.series != null }
            .distinctBy { Pair(it.first, it.second.series) }
            .fold(listOf<Content>()) { acc, content -> acc + content.second }
    }

    /**
     * Characters in U+3041..U+3096 are moved by the fixed 0x60 gap between the hiragana and
     * katakana blocks. For example, 'あ' U+3042 becomes 'ア' U+30A2, and other characters are left
     * as they are.
     */
    private fun String.toKatakana(): String {
        val builder = StringBuilder(this)
        // ひらがなを対応するカタカナに置き換える
        for ((j, i) in this.toCharArray().withIndex()) {
            if (i.code >= '\u3041'.code && i.code <= '\u3096'.code) {
                builder.setCharAt(j, (i.code - '\u3041'.code + '\u30a1'.code).toChar())
            }
        }
        return builder.toString()
    }
}
