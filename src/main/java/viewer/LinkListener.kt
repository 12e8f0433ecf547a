/*
 * A callback that drops the result it is given.
 */
package viewer

import app.bookreader.ValueCallback2

/**
 * Receives the result of moving the viewer to a link target (a table-of-contents entry, a
 * bookmark or a relative link in the book). The page change itself is reported through the
 * viewer's page-change listener, so the result needs no further handling here.
 */
class LinkListener : ValueCallback2<Boolean> {
    /**
     * The value may be true, false or null, and all three are ignored alike.
     */
    override fun accept(value: Boolean?) {
    }
}
