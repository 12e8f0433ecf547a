/*
 * A single callback naming, by path, the file now downloaded first.
 */
package app.content2

/**
 * Told when a file the reader waits for has been moved to the front of the download, or is already there.
 */
interface DownloaderListener {

    fun onPriorityRaised(path: String)
}
