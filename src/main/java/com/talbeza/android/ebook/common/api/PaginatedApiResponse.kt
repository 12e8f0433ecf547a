/*
 * Wraps a paged API payload with its item count and the server time. Pagination carries the id of
 * the next page's head, which is null when the JSON has none.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

data class PaginatedApiResponse<out T>(
        @Json(name = "response")
        val response: T,
        @Json(name = "count")
        val count: Int,
        @Json(name = "pagination")
        val pagination: Pagination,
        @Json(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse {
    data class Pagination(
            @Json(name = "next_head_id")
            val nextHeadId: Long?
    )
}
