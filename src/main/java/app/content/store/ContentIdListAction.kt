/*
 * A reusable action that deletes one fixed list of content ids from whichever repository it is
 * invoked with.
 */
package app.content.store

import app.content.repository.ContentBodyRepository

class ContentIdListAction(private val contentIds: List<Long>) : (ContentBodyRepository) -> Unit {
    override fun invoke(contentBodyRepository: ContentBodyRepository) {
        contentBodyRepository.deleteByIds(contentIds)
    }
}
