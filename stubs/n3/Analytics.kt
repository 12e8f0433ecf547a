// Stand-ins for Crashlytics' analytics pieces (n3.d receiver, n3.c breadcrumb handler, n3.b_2 event
// logger) merged into app/bookshelf/series/BookshelfCallbackHandler.
package n3

import java.util.concurrent.TimeUnit

class d(val analytics: j3.a_2)

class c {
    val breadcrumbs: MutableList<Any?> = ArrayList()

    fun b(breadcrumb: Any?) {
        breadcrumbs.add(breadcrumb)
    }
}

class b_2(val receiver: d, val timeUnit: TimeUnit)
