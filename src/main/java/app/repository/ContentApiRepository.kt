/*
 * The server-side bookshelf operations, each answering asynchronously through an i_2.
 */
package app.repository

import app.content.Content
import app.error.ApiResult
import app.paging.PaginatedEntities
import h6.i_2
import java.util.Date

/**
 * The server's copy of the bookshelf: pages of contents, contents by id, and reading-state upload.
 */
interface ContentApiRepository {
    /**
     * headId and perTime are passed straight through, and the page of contents comes paired with a
     * Date.
     */
    fun paginate(headId: Long, perTime: Int): i_2<Pair<PaginatedEntities<Content>, Date>, ApiResult, Unit>

    fun requestByContentIds(contentIds: List<Long>): i_2<List<Content>, ApiResult, Unit>

    fun updateContent(content: Content): i_2<Content, ApiResult, Unit>
}
