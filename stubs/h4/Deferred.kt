// Stand-in for firebase-components' Deferred.DeferredHandler (h4.a_2.a_3) and Provider (h4.b_2)
// merged into app/bookshelf/series/BookshelfCallbackHandler.
package h4

interface a_2 {
    fun interface a_3<T> {
        fun c(provider: b_2<T>)
    }
}

fun interface b_2<T> {
    fun get(): T
}
