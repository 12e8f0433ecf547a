/*
 * Callbacks keyed by file path, one each for an open, a size query and a failure.
 */
package app.content2

/**
 * Told by a content source which file the reader asks for, and which ones failed.
 */
interface ContentListener {

    fun onOpen(path: String)

    fun onSize(path: String)

    fun onFailure(path: String)
}
