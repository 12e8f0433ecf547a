/*
 * Lists the queued reading-state update requests and marks one done by its UUID string, answering
 * through a Promise.
 */
package app.queue

import app.deferred.Promise
import app.paging.ResourceUpdateRequest

/**
 * The queue of contents whose reading state waits to be sent to the server.
 */
interface UpdateQueue {
    fun getAll(): List<ResourceUpdateRequest>

    fun markDone(uuidString: String): Promise<Boolean>
}
