// Stand-ins for Crashlytics' report-upload result (p3.a0_2, b = session id) and controller
// (p3.k0_2, b = its file store) merged into app/bookshelf/series/BookshelfCallbackHandler.
package p3

import java.io.File

class a0_2(private val sessionId: String) {
    fun b(): String = sessionId
}

class k0_2(val b: FileStore) {
    /** c, d, e: the report directories (sessions, native, priority). */
    class FileStore(val c: File, val d: File, val e: File)
}
