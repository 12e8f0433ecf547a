/*
 * Reply to a bookmark deletion, holding only the status string.
 */
package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

data class DeleteBookmarkResponse(
    @field:Json(name = "status") val status: String
)
