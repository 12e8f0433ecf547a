/*
 * Parsed reply: an optional nested content id plus an optional server time.
 */
package app.api

import java.util.Date

data class GetContentIdResponse(
    val response: Response? = null,
    val serverTime: Date? = null,
) {

    data class Response(
        val content: Content,
    ) {
        data class Content(
            val contentId: Integer,
        )
    }
}
