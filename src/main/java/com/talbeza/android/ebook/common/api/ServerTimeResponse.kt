/*
 * Shared by API responses that report the server's time as a Date.
 */
package com.talbeza.android.ebook.common.api

import java.util.Date

interface ServerTimeResponse {
    val serverTime: Date
}
