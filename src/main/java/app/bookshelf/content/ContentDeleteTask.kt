package app.bookshelf.content

import app.async.task.AsyncTaskBase
import app.content.Content

class ContentDeleteTask(
    val owner: ContentBatchLoader,
    val contents: List<Content>
) : AsyncTaskBase() {

    /**
     * The realm is opened before the delete; runs as a background task.
     */
    override fun doInBackground(vararg params: Void?) {
        owner.open()
        owner.realmRepository.delete(contents)
    }
}
