package app.storage

import g6.p_2
import g6.s_2
import g6.y_2
import java.io.File

internal class ProgressWriter(
    private val target: AtomicFileWriter,
    private val onProgress: (Long, Long) -> Unit,
    private val totalBytes: Long
) : (y_2, File) -> Unit {

    override fun invoke(source: y_2, temporary: File) {
        // Writes to target.temporaryFile; the temporary parameter is not used.
        s_2(p_2.a(target.temporaryFile)).use {
            var progressThreshold = 10000L
            var totalWritten = 0L
            do {
                val read = source.read(it.a, 2048L)

                totalWritten += read

                // Reports at most once per crossing, e.g. at the first totals above 10000, 60000
                // and 110000.
                if (totalWritten > progressThreshold) {
                    progressThreshold += 50000L
                    onProgress.invoke(totalWritten, totalBytes)
                }
            } while (read != -1L)

            // Always ends with a report of totalBytes, whatever was counted.
            onProgress.invoke(totalBytes, totalBytes)
        }
    }
}
