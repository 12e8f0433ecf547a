package com.talbeza.android.ebook.common.api

import s4.n_2
import java.util.Date

/**
 * Holds only serverTime; no response payload field is declared.
 */
data class ServerTimeApiResponse(
        @n_2(name = "server_time")
        override val serverTime: Date
) : ServerTimeResponse
