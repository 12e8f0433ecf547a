/*
 * Declares storage operations for content bodies, plus a lazy page-by-page iteration over them
 * built on getPage.
 */
package app.content.repository

import androidx.annotation.VisibleForTesting
import app.content.model.ContentBody
import app.error.ErrorResult
import app.paging.CountedEntities

@VisibleForTesting
interface ContentBodyRepository {

    @Throws(ErrorResult::class)
    fun saveBody(body: ContentBody, updateAllFields: Boolean)

    @Throws(ErrorResult::class)
    fun getPage(offset: Int, limit: Int): CountedEntities<ContentBody>?

    @Throws(ErrorResult::class)
    fun findBodyById(id: Long): ContentBody?

    @Throws(ErrorResult::class)
    fun deleteBody(body: ContentBody)

    @Throws(ErrorResult::class)
    fun deleteById(id: Long)

    @Throws(ErrorResult::class)
    fun deleteByIds(ids: List<Long>)

    @Throws(ErrorResult::class)
    fun countBodies(): Int

    @Throws(ErrorResult::class)
    fun pagedBodies(pageSize: Int): Iterable<CountedEntities<ContentBody>> {
        return PagedIterable(this, pageSize)
    }

    class PagedIterator(private val repository: ContentBodyRepository, private val pageSize: Int) : Iterator<CountedEntities<ContentBody>> {

        private var offset = 0
        private var currentPage: CountedEntities<ContentBody>? = null

        /**
         * Once a page is loaded, more remain while its totalCount exceeds the advanced offset:
         * with 250 bodies and pageSize 100, pages start at 0, 100 and 200, and then 250 > 300
         * fails.
         */
        override fun hasNext(): Boolean {
            // Before the first page is loaded the total count is unknown
            val currentPage = this.currentPage ?: return true
            return currentPage.totalCount > offset
        }

        /**
         * Fetches at the current offset before advancing it, so with zero bodies one empty page is
         * still fetched; a null page ends in a NullPointerException.
         */
        override fun next(): CountedEntities<ContentBody> {
            val page = repository.getPage(offset, pageSize)
            currentPage = page
            offset += pageSize
            return page!!
        }
    }
}
