/*
 * Reports the plain path to the downloader's listener through onPriorityRaised, and does nothing
 * when no listener is set.
 */
package app.content2

class PriorityBoostAction(
        private val owner:ContentDownloader,
        private val path:String) : ()->Unit {
    override fun invoke() {
        val l = owner.listener
        if (l != null)
            l.onPriorityRaised(path)
    }

}
