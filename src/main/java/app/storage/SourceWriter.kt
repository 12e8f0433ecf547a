/*
 * Copies the whole source into the given file, replacing any existing content, and closes the file
 * sink afterwards.
 */
package app.storage

import okio.Source
import okio.buffer
import okio.sink
import java.io.File

internal object SourceWriter : (Source, File) -> Unit {

    override fun invoke(source: Source, destination: File) {
        destination.sink().buffer().use {
            it.writeAll(source)
        }
    }
}
