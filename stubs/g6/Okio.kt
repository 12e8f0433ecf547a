// Stand-in for okio under its renamed short names (g6): each name hands on to the real okio.
package g6

import java.io.Closeable
import java.io.File
import okio.Buffer
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink

/** okio's Source. */
typealias y_2 = Source

/** okio's BufferedSource. */
typealias e_2 = okio.BufferedSource

/** okio's Okio: `a(file)` is Okio.sink(file). */
object p_2 {
    @JvmStatic
    fun a(file: File): Sink = file.sink()
}

/** okio's buffered sink over [sink]: [a] is its buffer (written out on close), `i` writeAll. */
class s_2(sink: Sink) : Closeable {
    private val buffered = sink.buffer()

    @JvmField
    val a: Buffer = buffered.buffer

    fun i(source: Source?): Long = buffered.writeAll(source!!)

    override fun close() = buffered.close()
}
