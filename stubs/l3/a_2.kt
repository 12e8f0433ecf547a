// Stand-in for Crashlytics' AnalyticsDeferredProxy (l3.a_2) merged into
// app/bookshelf/series/BookshelfCallbackHandler: a = event logger, b = breadcrumb handler,
// c = breadcrumbs held until the handler is set.
package l3

class a_2 {
    var a: Any? = null
    var b: Any? = null
    val c: MutableList<Any?> = ArrayList()
}
