// Stand-in for play-services-tasks' Task (q2.g_2: m isSuccessful, i getResult, h getException) and
// Continuation (q2.a_2) under the renamed names in app/bookshelf/series/BookshelfCallbackHandler.
package q2

/**
 * Offers only these three accessors, while the play-services Task also has listeners and
 * continuations.
 */
abstract class g_2<T> {
    abstract fun m(): Boolean
    abstract fun i(): T
    abstract fun h(): Exception?
}

fun interface a_2<T, R> {
    fun a(task: g_2<T>): R
}
