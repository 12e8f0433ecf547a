package com.talbeza.android.ebook.common.api

import s4.n_2
import java.util.Date

data class PaginatedApiResponse<out T>(
        @n_2(name = "response")
        val response: T,
        @n_2(name = "count")
        val count: Int,
        @n_2(name = "pagination")
        val pagination: Pagination,
        @n_2(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse {
    /**
     * nextHeadId may be null, so callers must handle its absence before requesting more.
     */
    data class Pagination(
            @n_2(name = "next_head_id")
            val nextHeadId: Long?
    )
}
