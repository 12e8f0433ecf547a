// Stand-in for the HTML5 character reference table of the HTML unescaping library that
// ViewerUtils.unescapeHtml was written against (names sorted, with and without ';' for the legacy
// ones; one or two code points each). The data comes from jsoup's own HTML5 entity table.
package app.html

import org.jsoup.nodes.Entities

class HtmlSymbols private constructor(
    /** Sorted reference names, each starting with '&', e.g. "&amp;" and "&amp". */
    @JvmField val names: Array<CharArray>,
    /** The code point of each name; a negative value -(i + 1) points at doubleCodepoints[i]. */
    @JvmField val codepoints: IntArray,
    /** Pairs of code points for the names that stand for two. */
    @JvmField val doubleCodepoints: Array<IntArray>
) {
    companion object {
        @JvmField
        val DEFAULT: HtmlSymbols = build()

        private fun build(): HtmlSymbols {
            // jsoup keeps its full name list in Entities.EscapeMode.extended; it has no public getter.
            val field = Entities.EscapeMode::class.java.getDeclaredField("nameKeys")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val jsoupNames = field.get(Entities.EscapeMode.extended) as Array<String>
            val entries = ArrayList<Pair<String, IntArray>>()
            val points = IntArray(2)
            for (name in jsoupNames) {
                val count = Entities.codepointsForName(name, points)
                val value = points.copyOf(count)
                entries.add("&$name;" to value)
                if (Entities.isBaseNamedEntity(name)) entries.add("&$name" to value)
            }
            entries.sortBy { it.first }
            val doubles = ArrayList<IntArray>()
            val codepoints = IntArray(entries.size) { i ->
                val value = entries[i].second
                if (value.size == 1) value[0] else {
                    doubles.add(value)
                    -doubles.size
                }
            }
            return HtmlSymbols(Array(entries.size) { entries[it].first.toCharArray() }, codepoints, doubles.toTypedArray())
        }
    }
}
