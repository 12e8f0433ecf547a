package app.storage

import g6.p_2
import g6.s_2
import g6.y_2
import java.io.File

internal object SourceWriter : (y_2, File) -> Unit {

    override fun invoke(source: y_2, destination: File) {
        // use closes the sink even if writing the source throws.
        s_2(p_2.a(destination)).use {
            it.i(source)
        }
    }
}
