/*
 * Maps ContentType to and from its integer rawValue for Moshi.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class ContentTypeAdapter : JsonAdapter<ContentType>() {
    override fun fromJson(reader: JsonReader): ContentType {
        val contentTypeRawValue = reader.nextInt()
        // first throws NoSuchElementException when no constant has this value, unlike the format
        // adapter, which returns null.
        return ContentType.values().first { it.rawValue == contentTypeRawValue }
    }

    override fun toJson(writer: JsonWriter, value: ContentType?) {
        writer.value(value!!.rawValue.toLong())
    }
}
