/*
 * When run, it starts the bookshelf content promise with the queue's context; the returned promise
 * is not kept.
 */
package queue

import app.bookshelf.BookshelfFactory

/**
 * Sends every queued reading state to the server now (the bookshelf's content sync), instead of
 * waiting for the next scheduled sync.
 */
class FlushTask(private val queue: RequestQueue) : Runnable {
    override fun run() {
        BookshelfFactory.createContentPromise(queue.context)
    }
}
