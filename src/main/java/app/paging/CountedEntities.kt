package app.paging

/**
 * Equality and hashing compare both the list contents and totalCount.
 */
data class CountedEntities<T>(
    val entities: List<T>,
    val totalCount: Int
)
