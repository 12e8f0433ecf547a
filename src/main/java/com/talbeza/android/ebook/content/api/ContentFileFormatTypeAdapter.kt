/*
 * Maps ContentFileFormat to and from the JSON string in each constant's contentFileFormatString,
 * for use as a Moshi adapter.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ContentFileFormatTypeAdapter : JsonAdapter<ContentFileFormat>() {
    override fun fromJson(reader: JsonReader): ContentFileFormat? {
        val contentFileFormat = reader.nextString()
        // A string that matches no constant yields null rather than an exception.
        return ContentFileFormat.values().find { it.contentFileFormatString == contentFileFormat }
    }

    override fun toJson(writer: JsonWriter, value: ContentFileFormat?) {
        writer.value(value!!.contentFileFormatString)
    }
}
