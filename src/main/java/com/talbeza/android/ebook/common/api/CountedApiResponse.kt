package com.talbeza.android.ebook.common.api

import java.util.Date

import com.squareup.moshi.Json

/*
    一部の APIではレスポンスにカウントが含まれている
 */
data class CountedApiResponse<T>(
        @field:Json(name = "response")
        val response: T,
        @field:Json(name = "count")
        val count: Int,
        @field:Json(name = "server_time")
        override val serverTime: Date,
) : ServerTimeResponse
