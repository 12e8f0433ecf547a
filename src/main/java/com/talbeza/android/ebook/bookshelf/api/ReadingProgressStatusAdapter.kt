/*
 * A Moshi adapter that carries ReadingProgressStatus as its rawValue number in both directions.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * [ReadingProgressStatus]とJSON表現(Int)間の変換定義
 *
 */
class ReadingProgressStatusAdapter : JsonAdapter<ReadingProgressStatus>() {

    override fun fromJson(reader: JsonReader): ReadingProgressStatus {
        val rawValue = reader.nextInt()
        // Picks the first entry whose rawValue equals the number read; a number that no entry has
        // makes first throw NoSuchElementException.
        return ReadingProgressStatus.values().first { it.rawValue == rawValue }
    }

    override fun toJson(writer: JsonWriter, value: ReadingProgressStatus?) {
        writer.value(value!!.rawValue.toLong())
    }

}
