/*
 * Saves one fetched page of contents into the loader's local repository on the executor, calling
 * the loader's checkCancelled before saving.
 */
package app.bookshelf.content

import app.async.task.DeferredAsyncTask
import app.content.Content

class ContentDeleteTask(
    val owner: ContentBatchLoader,
    val contents: List<Content>
) : DeferredAsyncTask<Void?, Unit, Unit>() {

    override fun runTask(vararg params: Void?) {
        owner.checkCancelled()
        owner.realmRepository.save(contents)
    }
}
