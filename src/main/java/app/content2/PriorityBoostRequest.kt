/*
 * Adapts a path callback to ContentDownloader.raisePriority, fixing the downloader and content
 * body it works within.
 */
package app.content2

import app.content.model.ContentBody

class PriorityBoostRequest(private val owner:ContentDownloader, private val contentItem: ContentBody) : (String)->Unit {
    override fun invoke(path:String) {
        ContentDownloader.raisePriority(owner, contentItem, path)
    }
}
