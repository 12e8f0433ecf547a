package app.content2

import java.io.IOException

/**
 * A book's files served from the content directory to the reader, with a listener for each access.
 */
interface ContentSource {

    fun setListener(listener: ContentListener)

    @Throws(IOException::class)
    fun close()
}
