package app.content.repository

import androidx.annotation.VisibleForTesting
import app.content.model.ContentBody
import app.error.RepositoryException
import app.paging.CountedEntities

@VisibleForTesting
interface ContentBodyRepository {

    @Throws(RepositoryException::class)
    fun saveBody(body: ContentBody, updateAllFields: Boolean)

    @Throws(RepositoryException::class)
    fun getPage(offset: Int, limit: Int): CountedEntities<ContentBody>?

    @Throws(RepositoryException::class)
    fun findBodyById(id: Long): ContentBody?

    @Throws(RepositoryException::class)
    fun deleteBody(body: ContentBody)

    @Throws(RepositoryException::class)
    fun deleteById(id: Long)

    @Throws(RepositoryException::class)
    fun deleteByIds(ids: List<Long>)

    @Throws(RepositoryException::class)
    fun countBodies(): Int

    @Throws(RepositoryException::class)
    fun pagedBodies(pageSize: Int): Iterable<CountedEntities<ContentBody>> {
        return PagedIterable(this, pageSize)
    }

    class PagedIterator(private val repository: ContentBodyRepository, private val pageSize: Int) : Iterator<CountedEntities<ContentBody>> {

        private var offset = 0
        private var currentPage: CountedEntities<ContentBody>? = null

        override fun hasNext(): Boolean {
            // Before the first page is loaded the total count is unknown
            val currentPage = this.currentPage ?: return true
            // For a total of 250 and a page size of 100, pages load at offsets 0, 100 and 200,
            // then iteration stops at 300.
            return currentPage.totalCount > offset
        }

        override fun next(): CountedEntities<ContentBody> {
            val page = repository.getPage(offset, pageSize)
            currentPage = page
            // The offset advances by pageSize, not by the number of entities returned.
            offset += pageSize
            // A null page throws NullPointerException.
            return page!!
        }
    }
}
