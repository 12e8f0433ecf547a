/*
 * Converts ContentType to and from its integer rawValue in JSON.
 */
package app.api

import com.talbeza.android.ebook.common.ContentType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class GetContentTypeAdapter : JsonAdapter<ContentType>() {

    override fun fromJson(reader: JsonReader): ContentType {
        val enum = reader.nextInt()
        // Throws NoSuchElementException when no constant has the read number as its rawValue.
        return ContentType.values().first { it.rawValue == enum }
    }

    override fun toJson(writer: JsonWriter, value: ContentType?) {
        writer.value(value!!.rawValue.toLong())
    }
}
