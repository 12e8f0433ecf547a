// Stand-in for datatransport's SQLiteEventStore.Function (o1.n_2.a_2) merged into
// app/bookshelf/series/BookshelfCallbackHandler.
package o1

interface n_2 {
    fun interface a_2<T, U> {
        fun apply(t: T): U
    }
}
