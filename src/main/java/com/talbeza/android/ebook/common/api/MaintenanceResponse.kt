/*
 * Holds the maintenance notice text from an API response, which may be null.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json

data class MaintenanceResponse(
        @Json(name = "maintenance")
        val maintenanceMessage: String?
)
