/*
 * Holds one element of a contents response, where a series and a content arrive side by side, and
 * turns the pair into a single Content that carries that series.
 */
package com.talbeza.android.ebook.bookshelf.api

import androidx.annotation.VisibleForTesting
import app.content.Content
import app.content.Series
import com.squareup.moshi.Json

/**
 * Both fields are private, so the pair is read only through toContent. The Json names bind the
 * fields to the series and content keys.
 */
@VisibleForTesting
data class ContentSeriesPair(@field:Json(name = "series") private val series: Series,
                             @field:Json(name = "content") private val content: Content) {
    // ContentとSeriesを合わせたものからseriesの内容が含まれたContentを作成する。
    fun toContent(): Content {
        // The arguments are passed by position, with series second in place of the content's own
        // series value. Any change to Content's constructor parameters needs the same change in
        // this list.
        return Content(
                content.id,
                series,
                content.title,
                content.titleKana,
                content.creator,
                content.creator_kana,
                content.version,
                content.dateOfPublication,
                content.thumbnailUrl,
                content.thumbnailUpdatedAt,
                content.orderInSeries,
                content.nextContentId,
                content.prevContentId,
                content.format,
                content.readingProgressStatus,
                content.lastOpenedPosition,
                content.lastReadAt,
                content.boughtAt,
                content.expirationDate,
                content.hasExpired,
                content.advertisement,
                content.cheerTimes,
                content.scrollDirection,
                content.clippable)
    }
}
