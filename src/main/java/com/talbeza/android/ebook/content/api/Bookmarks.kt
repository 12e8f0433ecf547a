package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

/**
 * api/v1/me/contents/{content_id}/bookmarks へのAPIアクセスで得られるJSONに対応する単体のレスポンスの構造を表すデータクラス
 */
internal data class Bookmarks(
    @field:Json(name = "bookmarks")
    val bookmarks: List<Bookmark>,
)
