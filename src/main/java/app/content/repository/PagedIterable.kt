/*
 * Wraps the repository and page size so that pagedBodies can be used in a for loop.
 */
package app.content.repository

import app.content.model.ContentBody
import app.paging.CountedEntities

class PagedIterable(private val repository: ContentBodyRepository, private val pageSize: Int) : Iterable<CountedEntities<ContentBody>> {

    /**
     * Each call starts again at offset zero.
     */
    override fun iterator(): Iterator<CountedEntities<ContentBody>> {
        return ContentBodyRepository.PagedIterator(repository, pageSize)
    }
}
