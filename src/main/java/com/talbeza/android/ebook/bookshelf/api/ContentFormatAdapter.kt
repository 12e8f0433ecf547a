/*
 * Reads and writes ContentFormat in JSON as its integer rawValue. A null value or an unknown code
 * becomes ContentFormat.defaultFormat, so a format outside the enum never makes parsing fail.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.common.ContentFormat
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

/**
 * 書籍フォーマットを整数値で表す値とContentFormatオブジェクトとを相互変換するための[JsonAdapter]。
 */
class ContentFormatAdapter : JsonAdapter<ContentFormat>() {
    // nullや未知の値の場合はデフォルトのフォーマットを返す
    override fun fromJson(reader: JsonReader): ContentFormat {
        if (reader.peek() == JsonReader.Token.NULL) {
            // The null token has to be consumed here, or the reader stays on it and the next read
            // breaks.
            reader.nextNull<Any>()
            return ContentFormat.defaultFormat
        } else {
            val code = reader.nextInt()
            // For example, a code that matches no rawValue falls back to defaultFormat.
            val format = ContentFormat.values().find { it.rawValue == code } ?: ContentFormat.defaultFormat
            return format
        }
    }

    override fun toJson(writer: JsonWriter, value: ContentFormat?) {
        // The value must not be null here, and it is written as a JSON number.
        writer.value(value!!.rawValue.toLong())
    }
}
