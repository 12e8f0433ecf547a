/*
 * A response that carries only the server time and no payload.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

data class ServerTimeApiResponse(
        @Json(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse
