/*
 * Reply to creating a bookmark, wrapping the new BookmarkId under response.
 */
package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json

internal data class SetBookmarkResponse(
    @field:Json(name = "response") val response: BookmarkId
)
