package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

/**
 * ブックマークIDを表すJSONに対応する
 */
internal data class BookmarkId(
    @field:Json(name = "bookmark_id")
    val bookmark_id: Long,
)
