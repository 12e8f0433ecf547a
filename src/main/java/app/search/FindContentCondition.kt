/*
 * Holds the mutable query parameters for a content lookup: a required sort key plus optional
 * series, keyword, paging, id and keyword-scope filters.
 */
package app.search

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.repository.FindSeriesCondition

data class FindContentCondition(
    var sortKey: ContentSortKey,
    var seriesId: Long? = null,
    var keyword: String = "",
    var offset: Int = 0,
    var perPage: Int = 0,
    var id: Long? = null,
    var keywordTarget: FindSeriesCondition.KeywordTarget = FindSeriesCondition.KeywordTarget.CONTENT_AND_CREATOR
)
