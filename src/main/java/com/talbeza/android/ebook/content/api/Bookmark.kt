package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json
import java.util.Date

/**
 * ブックマーク情報
 */
data class Bookmark(
    @field:Json(name = "bookmark_id")
    val bookmark_id: Long,
    @field:Json(name = "position")
    val position: String,
    @field:Json(name = "label")
    val label: Int,
    @field:Json(name = "date")
    val date: Date,
    @field:Json(name = "name")
    val name: String
)
