/*
 * Holds a list of entities with a separate total count.
 */
package app.paging

data class CountedEntities<T>(
    val totalCount: Int,
    val entities: List<T>
)
