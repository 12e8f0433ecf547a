// Stand-ins for Crashlytics' file helpers merged into app/bookshelf/series/BookshelfCallbackHandler:
// u3.e_2 a file-name filter by session id prefix, u3.f_2 listing (c) and joining (a) file lists.
package u3

import java.io.File
import java.io.FilenameFilter

class e_2(private val prefix: String) : FilenameFilter {
    override fun accept(dir: File, name: String): Boolean = name.startsWith(prefix)
}

object f_2 {
    fun c(dir: File, filter: FilenameFilter): List<File> = dir.listFiles(filter)?.toList() ?: emptyList()

    fun a(vararg lists: List<File>): List<File> = lists.flatMap { it }
}
