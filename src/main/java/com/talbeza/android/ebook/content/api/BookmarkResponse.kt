package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

/**
 * api/v1/me/contents/{content_id}/bookmarks へのAPIアクセスの結果得られる
 * JSONに対応する
 */
internal data class BookmarkResponse(
    @field:Json(name = "response")
    val response: Bookmarks,
)
