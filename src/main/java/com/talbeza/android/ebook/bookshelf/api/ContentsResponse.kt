/*
 * Models a bookshelf response body as its contents array of ContentSeriesPair elements.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import com.squareup.moshi.Json

@VisibleForTesting
data class ContentsResponse(@field:Json(name = "contents") val contents: List<ContentSeriesPair>)
