/*
 * Carries a uuid, a resource id and a type string as one value.
 */
package app.paging

import androidx.annotation.VisibleForTesting

@VisibleForTesting
data class ResourceUpdateRequest(
    val uuid: String,
    val resourceId: Long,
    val type: String
)
