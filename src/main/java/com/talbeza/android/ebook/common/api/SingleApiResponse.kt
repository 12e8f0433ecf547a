package com.talbeza.android.ebook.common.api

import s4.n_2
import java.util.Date

/**
 * Unlike PaginatedApiResponse, this has no count or pagination; T is covariant.
 */
data class SingleApiResponse<out T>(
        @n_2(name = "response")
        val response: T,
        @n_2(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse
