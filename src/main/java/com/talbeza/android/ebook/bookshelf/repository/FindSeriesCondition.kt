/*
 * Holds the sort key, keyword, paging offset and page size for a series search, in mutable fields,
 * with KeywordTarget choosing which name fields the keyword is searched in.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.ContentSortKey

data class FindSeriesCondition(
        var sortKey: ContentSortKey = ContentSortKey.BY_LAST_READ_AT,
        var keyword: String = "",
        var offset: Int = 0,
        var perPage: Int = 0,
        var keywordTarget: KeywordTarget = KeywordTarget.CONTENT_AND_CREATOR
) {
    /// キーワード検索されるデータフィールド
    enum class KeywordTarget {
        CONTENT_AND_CREATOR,        // 作品名・著者名
        SERIES_AND_CREATOR,         // シリーズ名・著者名
    }
}
