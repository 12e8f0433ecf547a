/*
 * Predicate object that returns true only for a null pair.
 */
package app.bookshelf.series

object NullPairCheck : (Pair<*, *>?) -> Boolean {
    override fun invoke(p1: Pair<*, *>?): Boolean = p1 == null
}
