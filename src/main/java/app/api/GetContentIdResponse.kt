package app.api

import com.talbeza.android.ebook.common.api.ServerTimeResponse
import java.util.Date

/**
 * response and serverTime may be absent; inside response, contentId is required.
 */
data class GetContentIdResponse(
    val response: Response? = null,
    override val serverTime: Date? = null,
) : ServerTimeResponse {

    data class Response(
        val content: Content,
    ) {
        data class Content(
            val contentId: Integer,
        )
    }
}
