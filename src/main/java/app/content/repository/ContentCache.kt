/*
 * One string per content id goes in through saveCache and comes out through findCache, each
 * returning a j6.d.
 */
package app.content.repository

/**
 * Per-content cache strings (e.g. a book's page-count cache), kept by content id.
 */
interface ContentCache {
    fun saveCache(contentId: Long, cacheData: String): j6.d<Any?, Any?, Any?>

    /** Resolves with the stored string, or null when the content has none. */
    fun findCache(contentId: Long): j6.d<String?, Any?, Any?>
}
