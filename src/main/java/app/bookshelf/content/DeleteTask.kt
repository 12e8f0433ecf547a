/*
 * Background step of ContentDeleter: saves one page, then merges the ids found deleted locally
 * into the running set and returns it.
 */
package app.bookshelf.content

import app.async.task.DeferredAsyncTask
import app.content.Content
import java.util.Date

class DeleteTask(
    val owner: ContentDeleter,
    val savedItems: List<Content>,
    val date: Date?,
    val contentId: Long?,
    val savedContents: List<Content>,
    val deletedIds: Set<Long>
) : DeferredAsyncTask<Void?, Unit, Set<Long>>() {

    override fun runTask(vararg params: Void?): Set<Long> {
        owner.checkCancelled()
        owner.realmRepository.save(savedItems)
        // Without a date, only the ids carried in are returned.
        return if (date != null) {
            // Looked up on every page, with null contents.
            val before = owner.realmRepository.findDeletedIds(date, null)
            // On the last page the saved contents are checked as well
            if (contentId == null) {
                val metadata = owner.realmRepository.findDeletedIds(date, savedContents)
                // Example: carried {1}, before {2} and metadata {2,3} give {1,2,3}, because set
                // plus drops duplicates.
                deletedIds + before + metadata
            } else {
                deletedIds + before
            }
        } else {
            deletedIds
        }
    }
}
