/*
 * Holds a list of entities, a total count and a nullable nextHeadId.
 */
package app.paging

data class PaginatedEntities<T>(
    val entities: List<T>,
    val totalCount: Int,
    val nextHeadId: Long?
)
