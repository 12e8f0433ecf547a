package app.content2

/**
 * Told by [ContentDownloader] when a requested file has been moved to the front of the download
 * queue or is already there.
 */
interface DownloaderListener {
    fun onPriorityRaised(path: String)
}
