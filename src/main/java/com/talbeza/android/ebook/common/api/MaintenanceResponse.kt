package com.talbeza.android.ebook.common.api

import s4.n_2

/**
 * The nullable message is not what the 503 branch of errorMessage reads.
 */
data class MaintenanceResponse(
        @n_2(name = "maintenance")
        val maintenanceMessage: String?
)
