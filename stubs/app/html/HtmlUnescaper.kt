// Stand-in for the number parsing helper of the HTML unescaping library that
// ViewerUtils.unescapeHtml was written against.
package app.html

object HtmlUnescaper {
    /** Reads str[start, end) as digits of the given radix (10 or 16), e.g. "x41" from 1 to 3 with radix 16 gives 65. */
    @JvmStatic
    fun parseInt(str: String, start: Int, end: Int, radix: Int): Int {
        var result = 0
        for (i in start until end) {
            result = radix * result + Character.digit(str[i], radix)
        }
        return result
    }
}
