// Stand-in for firebase analytics-connector's AnalyticsConnector (j3.a_2) merged into
// app/bookshelf/series/BookshelfCallbackHandler: c() registers a listener and returns its handle.
package j3

fun interface a_2 {
    fun c(): Any?
}
