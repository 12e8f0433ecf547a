/*
 * Series is the series data nested in Content and mapped from JSON by Moshi; only shortName,
 * thumbnailUrl and thumbnailUpdatedAt may be null.
 */
package app.content

import java.util.Date
import com.squareup.moshi.Json as JsonName

data class Series(
    @JsonName(name = "id") val id: Long,
    @JsonName(name = "name") val name: String,
    @JsonName(name = "short_name") val shortName: String?,
    @JsonName(name = "kana") val kana: String,
    @JsonName(name = "thumbnail_url") val thumbnailUrl: String?,
    @JsonName(name = "thumbnail_updated_at") val thumbnailUpdatedAt: Date?
)
