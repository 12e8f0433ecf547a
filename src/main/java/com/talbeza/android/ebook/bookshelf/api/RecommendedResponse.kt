package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import app.content.NullContent
import s4.n_2

/**
 * Maps the JSON "contents" array, whose elements stay NullContent.
 */
@VisibleForTesting
data class RecommendedResponse constructor(
    @field:n_2(name = "contents") val contents: List<NullContent>
)
