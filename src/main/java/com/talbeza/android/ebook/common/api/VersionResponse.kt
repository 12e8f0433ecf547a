/*
 * Holds the latest app version code and its install URL, both nullable.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json

data class VersionResponse(
        @Json(name = "latest_version")
        val latestVersionCode: Int?,
        @Json(name = "url")
        val installUrl: String?
)
