package app.content.repository

/**
 * Keeps one cache text per content (the reader's page-count cache), stored and found by content id.
 */
interface ContentCache {

    fun saveCache(contentId: Long, cacheData: String): j6.d<Any?, Any?, Any?>

    fun findCache(contentId: Long): j6.d<String?, Any?, Any?>
}
