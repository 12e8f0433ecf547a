package com.talbeza.android.ebook.common.api

import s4.n_2

/**
 * Every field may be null; parseErrorJson reads only errorDescription.
 */
data class ErrorResponse(
        @n_2(name = "error")
        val errorCode: String?,
        @n_2(name = "error_description")
        val errorDescription: String?,
        @n_2(name = "messages")
        val messages: List<String>?
)
