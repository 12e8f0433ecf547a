/*
 * Moshi fills contents from the JSON field named contents, as a list of NullContent.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import app.content.NullContent
import com.squareup.moshi.Json

@VisibleForTesting
data class RecommendedResponse constructor(
    @field:Json(name = "contents") val contents: List<NullContent>
)
