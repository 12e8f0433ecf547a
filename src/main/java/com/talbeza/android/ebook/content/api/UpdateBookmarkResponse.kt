/*
 * Reply to a bookmark update, holding only the status string.
 */
package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

data class UpdateBookmarkResponse(
    @field:Json(name = "status") val status: String
)
