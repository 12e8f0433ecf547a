/*
 * Wraps Moshi's reflective Kotlin adapter so that JSON names put on backing fields are honoured.
 * On reading, object keys are renamed to field names before the delegate decodes; on writing, the
 * delegate's keys are renamed back. Types with no such fields get the delegate unwrapped.
 */
package app.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Type

/**
 * Kotlin classes through Moshi's KotlinJsonAdapterFactory, which reads @Json on properties and
 * constructor parameters; names given on the backing field (@field:Json) are mapped to the
 * property names around it. Added last, so adapters registered for a type win.
 */
object KotlinJsonFactory : JsonAdapter.Factory {
    private val kotlin = KotlinJsonAdapterFactory()

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returns null for types the Kotlin factory doesn't take, so Moshi tries its next factory.
        val delegate = kotlin.create(type, annotations, moshi) ?: return null
        // Maps each JSON name to its field, e.g. @field:Json(name = "user_id") on userId gives
        // user_id to userId. Only the class's own declared fields are scanned, not those of
        // superclasses.
        val names = Types.getRawType(type).declaredFields
                .mapNotNull { field -> field.getAnnotation(Json::class.java)?.let { it.name to field.name } }
                .toMap()
        return if (names.isEmpty()) delegate else FieldNameAdapter(delegate, names)
    }

    private class FieldNameAdapter<T>(val delegate: JsonAdapter<T>, val names: Map<String, String>) : JsonAdapter<T>() {
        private val jsonNames = names.entries.associate { (json, property) -> property to json }

        override fun fromJson(reader: JsonReader): T? {
            val value = reader.readJsonValue()
            return delegate.fromJsonValue((value as? Map<*, *>)?.mapKeys { (key, _) -> names[key] ?: key } ?: value)
        }

        override fun toJson(writer: JsonWriter, value: T?) {
            val json = delegate.toJsonValue(value)
            writer.jsonValue((json as? Map<*, *>)?.mapKeys { (key, _) -> jsonNames[key] ?: key } ?: json)
        }
    }
}
