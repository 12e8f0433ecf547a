package app.content2

/**
 * Told by a [ContentSource] when a file is opened, when its size is asked for, and when a
 * downloaded file cannot be read or decrypted.
 */
interface ContentListener {
    fun onOpen(path: String)
    fun onSize(path: String)
    fun onFailure(path: String)
}
