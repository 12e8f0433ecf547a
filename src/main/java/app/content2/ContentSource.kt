/*
 * Adds to BookSource only a way to register the one listener for its file events.
 */
package app.content2

import epub.nav.BookSource

/**
 * A decrypting book source over a downloaded content directory; the viewer registers itself as the
 * listener for file opens, size queries and failures.
 */
interface ContentSource : BookSource {
    fun setListener(listener: ContentListener)
}
