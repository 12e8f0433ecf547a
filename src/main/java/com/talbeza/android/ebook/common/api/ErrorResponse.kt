/*
 * Holds an API error body with a code, a description and a message list, each nullable.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json

data class ErrorResponse(
        @Json(name = "error")
        val errorCode: String?,
        @Json(name = "error_description")
        val errorDescription: String?,
        @Json(name = "messages")
        val messages: List<String>?
)
