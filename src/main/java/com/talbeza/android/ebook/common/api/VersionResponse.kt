package com.talbeza.android.ebook.common.api

import s4.n_2

/**
 * Both fields may be null, so callers must handle a missing version or URL.
 */
data class VersionResponse(
        @n_2(name = "latest_version")
        val latestVersionCode: Int?,
        @n_2(name = "url")
        val installUrl: String?
)
