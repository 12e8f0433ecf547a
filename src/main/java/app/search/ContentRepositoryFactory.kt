/*
 * Saves contents, reads them by id or by condition, and finds deleted ids for a date.
 */
package app.search

import app.content.Content
import app.paging.CountedEntities
import java.util.Date

/**
 * The bookshelf's local contents.
 */
interface ContentRepositoryFactory {
    fun save(contents: List<Content>)

    /**
     * exceptContents may be null.
     */
    fun findDeletedIds(date: Date, exceptContents: List<Content>?): List<Long>

    /**
     * forceFetch is passed per call, and the result is null when no content matches.
     */
    fun getContent(id: Long, forceFetch: Boolean): Content?

    fun findContents(condition: FindContentCondition, forceFetch: Boolean): CountedEntities<Content>
}
