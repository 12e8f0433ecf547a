// Stand-in for Moshi under its renamed short names (s4): each name is the real com.squareup.moshi class.
package s4

/** Moshi's `@Json(name = …)`. */
typealias n_2 = com.squareup.moshi.Json

/** Moshi's JsonAdapter. */
typealias o_2<T> = com.squareup.moshi.JsonAdapter<T>

/** Moshi's JsonReader. */
typealias r_2 = com.squareup.moshi.JsonReader

/** Moshi's JsonWriter. */
typealias s_2 = com.squareup.moshi.JsonWriter
