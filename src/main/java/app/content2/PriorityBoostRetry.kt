/*
 * Forwards each path it receives, with the stored downloader and content body, to
 * ContentDownloader.raisePriority.
 */
package app.content2

import app.content.model.ContentBody

class PriorityBoostRetry(private val owner:ContentDownloader, private val contentItem: ContentBody) : (String)->Unit {
    override fun invoke(path:String) {
        ContentDownloader.raisePriority(owner, contentItem, path)
    }

}
