/*
 * Copies a source into the AtomicFileWriter's temporary file, not into the file argument, in reads
 * of up to 2048 bytes, and reports progress through the callback.
 */
package app.storage

import okio.Source
import okio.buffer
import okio.sink
import java.io.File

internal class ProgressWriter(
    private val target: AtomicFileWriter,
    private val onProgress: (Long, Long) -> Unit,
    private val totalBytes: Long
) : (Source, File) -> Unit {

    override fun invoke(source: Source, temporary: File) {
        target.temporaryFile.sink().buffer().use {
            var progressThreshold = 10000L
            var totalWritten = 0L
            do {
                val read = source.read(it.buffer, 2048L)

                totalWritten += read

                // The first report comes after passing 10000 bytes. Later reports come after
                // 60000, then 110000, and so on, with at most one report per crossing.
                if (totalWritten > progressThreshold) {
                    progressThreshold += 50000L
                    onProgress.invoke(totalWritten, totalBytes)
                }
            } while (read != -1L)

            // The last report always passes totalBytes for both arguments.
            onProgress.invoke(totalBytes, totalBytes)
        }
    }
}
