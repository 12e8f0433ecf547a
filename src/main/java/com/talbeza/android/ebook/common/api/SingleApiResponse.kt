/*
 * Wraps a single-object API payload together with the server time it reports.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

data class SingleApiResponse<out T>(
        @Json(name = "response")
        val response: T,
        @Json(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse
